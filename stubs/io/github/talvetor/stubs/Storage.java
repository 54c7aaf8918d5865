// Stands in for the device's document storage: a DocumentsProvider over this machine's folders,
// whose document ids are file paths. It does what the pickers' documents need: open one for "r"
// or "w", and create one in a folder.
package io.github.talvetor.stubs;

import android.Manifest;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsProvider;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.robolectric.Robolectric;

public class Storage extends DocumentsProvider {

    public static final String AUTHORITY = "io.github.talvetor.stubs.storage";

    /** Installs the storage as the device has it: exported, for the document pickers alone. */
    public static void install() {
        ProviderInfo info = new ProviderInfo();
        info.authority = AUTHORITY;
        info.exported = true;
        info.grantUriPermissions = true;
        info.readPermission = Manifest.permission.MANAGE_DOCUMENTS;
        info.writePermission = Manifest.permission.MANAGE_DOCUMENTS;
        Robolectric.buildContentProvider(Storage.class).create(info);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public ParcelFileDescriptor openDocument(String id, String mode, CancellationSignal signal)
        throws FileNotFoundException {
        return ParcelFileDescriptor.open(new File(id), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public String createDocument(String folder, String mimeType, String name)
        throws FileNotFoundException {
        File file = new File(folder, name);
        try {
            // The mime type is ignored, and a name that is already taken gives back the existing
            // file instead of a new, renamed one such as the platform's storage provider makes.
            file.createNewFile();
        } catch (IOException failed) {
            throw new FileNotFoundException(failed.toString());
        }
        return file.getPath();
    }

    @Override
    public boolean isChildDocument(String folder, String id) {
        return id.startsWith(folder + "/");
    }

    // The app neither lists roots or folders nor asks what a document is.

    @Override
    public Cursor queryRoots(String[] projection) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Cursor queryDocument(String id, String[] projection) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Cursor queryChildDocuments(String folder, String[] projection, String sortOrder) {
        throw new UnsupportedOperationException();
    }
}
