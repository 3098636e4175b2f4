// Stand-in (stubs/): the device's symlink call under Robolectric. There the native
// libcore.io.Linux.symlink does nothing, so this shadow makes the real link on the host and, like
// the device, throws ErrnoException where that fails. Registered in robolectric.properties.
package com.solnelia.client;

import android.system.ErrnoException;
import android.system.OsConstants;

import java.io.IOException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLinux;

@Implements(className = "libcore.io.Linux", isInAndroidSdk = false)
public class VerweisSchatten extends ShadowLinux {

    @Implementation
    protected void symlink(String ziel, String verweis) throws ErrnoException {
        try {
            Files.createSymbolicLink(Paths.get(verweis), Paths.get(ziel));
        } catch (FileAlreadyExistsException e) {
            throw new ErrnoException("symlink", OsConstants.EEXIST);
        } catch (IOException | UnsupportedOperationException e) {
            // Any other host failure gives EIO here; the device's symlink instead reports its
            // specific errno, such as ENOENT.
            throw new ErrnoException("symlink", OsConstants.EIO);
        }
    }
}
