package com.rallavan.util.http.gzip;

import com.rallavan.util.http.IgnitedHttpRequest;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.HeaderElement;
import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.HttpResponseInterceptor;
import cz.msebera.android.httpclient.client.entity.GzipDecompressingEntity;
import cz.msebera.android.httpclient.protocol.HttpContext;

/**
 * Unzips a gzip body as it is read. The unzipping entity reports no content encoding, so a second
 * instance on the same client leaves the body alone.
 */
public class GzipHttpResponseInterceptor implements HttpResponseInterceptor
{
    public void process( HttpResponse response, HttpContext context )
    {
        HttpEntity entity = response.getEntity();
        Header encoding = entity == null ? null : entity.getContentEncoding();
        if ( encoding != null ) {
            for ( HeaderElement element : encoding.getElements() )
            {
                if ( IgnitedHttpRequest.GZIP_ENCODING.equalsIgnoreCase( element.getName() ) ) {
                    response.setEntity( new GzipDecompressingEntity( entity ) );
                    return;
                }
            }
        }
    }
}
