/* ohNet stand-in: the native libraries ohNet and ohNetJni are built from this empty file; the stand-in does its work in Java. */
