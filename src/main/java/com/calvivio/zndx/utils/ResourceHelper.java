/*
 * Opens a classpath resource, named relative to this class's package, wrapped in a
 * BufferedInputStream.
 */
package com.calvivio.zndx.utils;

import java.io.BufferedInputStream;

class ResourceHelper {

    static BufferedInputStream getResourceInputStream(String name)
    {
        return new BufferedInputStream(ResourceHelper.class.getResourceAsStream(name));
    }
}
