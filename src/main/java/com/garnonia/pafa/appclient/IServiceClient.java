/*
 * Single-method contract for calling one ESA with a parameter map and getting back an untyped
 * result.
 */
package com.garnonia.pafa.appclient;

/**
 * Client of one ESA.
 */
public interface IServiceClient {

    Object invoke(ServiceParams params);
}
