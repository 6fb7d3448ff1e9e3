// Stand-in for the Facebook SDK's GraphUser: the signed-in user's profile.
package com.facebook.model;

public interface GraphUser {

    String getId();
}
