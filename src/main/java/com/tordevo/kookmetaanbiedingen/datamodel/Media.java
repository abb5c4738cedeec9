package com.tordevo.kookmetaanbiedingen.datamodel;

public class Media {
    public MediaType type;
    public String uri;
    public String posterUri;
    public String hlsBaseUri;
}
