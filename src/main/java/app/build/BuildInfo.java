/*
 * Holds the fixed moment this build was made as a Date.
 */
package app.build;

import java.util.Date;

// Build time: 2024-08-30 08:16:53 GMT
public final class BuildInfo {
    public final static Date BUILD_DATE = new Date(1725005813888L);
}
