package com.fenmevia.common;

/**
 * Created by the request screens; they call none of its members.
 */
public class RequestHelper {
}
