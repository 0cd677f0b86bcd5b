package com.renretec.aggregate.common;

import java.util.ResourceBundle;

public class Cres
{
    public static final String BUNDLE = "com.renretec.aggregate.common.cres";

    public static ResourceBundle get()
    {
        return ResourceBundle.getBundle(BUNDLE);
    }
}
