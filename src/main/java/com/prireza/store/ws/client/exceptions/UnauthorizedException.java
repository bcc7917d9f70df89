package com.prireza.store.ws.client.exceptions;

/** The store answered 403: the XSRF token was refused. */
public class UnauthorizedException extends Exception {
}
