/* Stand-in for Firebase's InstanceIdResult (see FirebaseInstanceId). */
package com.google.firebase.iid;

public interface InstanceIdResult {
    String getToken();
}
