package com.tordevo.kookmetaanbiedingen.datamodel;

/**
 * Constant names are the JSON values, so renaming one breaks parsing.
 */
public enum MediaType {
    image, video
}
