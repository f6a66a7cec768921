/*
 * Hook that HttpReq calls after each request, with its response.
 */
package com.github.valtavik;

public interface Interceptor {
    void intercept(HttpReq req, HttpRes res);
}
