/*
 * STAND-IN hookup, for tests and examples only: sends the AWS SDK's EC2 requests that go to its
 * built-in endpoint to the EC2 stand-in instead. It is not part of the product.
 */
package com.soltator.stubs.ec2;

import java.net.URI;

import com.amazonaws.Request;
import com.amazonaws.handlers.AbstractRequestHandler;

/**
 * A request handler of the AWS SDK's EC2 client, listed in this folder's
 * com/amazonaws/services/ec2/request.handlers (which, ahead of the SDK's jar on the class path,
 * stands in for the SDK's own list, so it names the SDK's handler too). When the system property
 * {@value #ENDPOINT_PROPERTY} is set (e.g. to the stand-in's {@link Ec2StandIn#getEndpoint()}),
 * a request for the SDK's default endpoint (ec2.amazonaws.com) goes there; requests for other
 * endpoints (such as the regions' endpoints that the stand-in hands out) are left alone. The
 * request is signed afterwards, for the endpoint it then has.
 */
public class Ec2EndpointRedirect extends AbstractRequestHandler {

    public static final String ENDPOINT_PROPERTY = "monterey.stubs.ec2.endpoint";

    private static final String DEFAULT_HOST = "ec2.amazonaws.com";

    @Override
    public void beforeRequest(Request<?> request) {
        String endpoint = System.getProperty(ENDPOINT_PROPERTY);
        if (endpoint != null && endpoint.length() > 0 && DEFAULT_HOST.equals(request.getEndpoint().getHost())) {
            request.setEndpoint(URI.create(endpoint));
        }
    }
}
