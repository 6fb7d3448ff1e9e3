// Stand-in for the Facebook SDK's Response: the (empty) answer handed to request callbacks.
package com.facebook;

public class Response {
}
