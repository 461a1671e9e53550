/*
 * Appends the implementation version recorded for the com.telvatec.common package to a product
 * name, in the form "name vversion".
 */
package com.telvatec.common.localization;

public class ProductName
{
    public static String versionedName(String productName)
    {
        Package p = Package.getPackage("com.telvatec.common");
        String productVersion = p.getImplementationVersion();
        return String.format("%s v%s", productName, productVersion);
    }
}
