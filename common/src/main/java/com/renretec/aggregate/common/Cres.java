/*
 * Looks up the common message bundle for the default locale whenever called.
 */
package com.renretec.aggregate.common;

import java.util.ResourceBundle;

public class Cres
{
    public static ResourceBundle get()
    {
        return ResourceBundle.getBundle("com.renretec.aggregate.common.cres");
    }
}
