/*
 * Defines the three payloads passed between a remote ProxiedLpp and the hub's ProxyingLppServer: a
 * MediationRequest goes from the remote site to the hub, and private or public responses come
 * back. Each is Serializable, so it can be serialized by the class-loading context and wrapped in
 * a BasicMessage. Fields are package-private and final, and the two endpoints read them directly.
 */
package com.soltator.monterey.servicebean.access.proxied;

import com.soltator.util.annotation.StagingApi;

import java.io.Serializable;

@StagingApi
public class ProxiedLppMessages {

    /**
     * Carries one user's request for a segment; the hub rewrites userRef to include the sending
     * client's id before passing the request on.
     */
    public static class MediationRequest implements Serializable {
        private static final long serialVersionUID = 5581589240398127365L;
        final String userRef;
        final String segment;
        final Serializable data;
        public MediationRequest(String userRef, String segment, Serializable data) {
            this.userRef = userRef;
            this.segment = segment;
            this.data = data;
        }
        @Override public boolean equals(Object obj) {
            // Equality compares all three fields while hashCode uses only userRef, which stays
            // consistent because equal objects share a userRef; a null field makes these calls
            // throw NullPointerException.
            return (obj instanceof MediationRequest) && userRef.equals(((MediationRequest)obj).userRef) && segment.equals(((MediationRequest)obj).segment) && data.equals(((MediationRequest)obj).data);
        }
        @Override public int hashCode() {
            return userRef.hashCode();
        }
        @Override public String toString() {
            return "request("+userRef+","+segment+","+data+")";
        }
    }
    
    /**
     * Reply for a single user, whose userRef has already been stripped back to the remote user's
     * own reference.
     */
    public static class MediationPrivateResponse implements Serializable {
        private static final long serialVersionUID = 8786547439543371074L;
        final String userRef;
        final String segment;
        final Serializable data;
        public MediationPrivateResponse(String userRef, String segment, Serializable data) {
            this.userRef = userRef;
            this.segment = segment;
            this.data = data;
        }
        @Override public boolean equals(Object obj) {
            return (obj instanceof MediationPrivateResponse) && userRef.equals(((MediationPrivateResponse)obj).userRef) && segment.equals(((MediationPrivateResponse)obj).segment) && data.equals(((MediationPrivateResponse)obj).data);
        }
        @Override public int hashCode() {
            return userRef.hashCode();
        }
        @Override public String toString() {
            return "privateResponse("+userRef+","+segment+","+data+")";
        }
    }
    
    /**
     * Reply sent to every connected remote client, so it carries no userRef and hashes by segment
     * alone.
     */
    public static class MediationPublicResponse implements Serializable {
        private static final long serialVersionUID = -4505729028334925983L;
        final String segment;
        final Serializable data;
        public MediationPublicResponse(String segment, Serializable data) {
            this.segment = segment;
            this.data = data;
        }
        @Override public boolean equals(Object obj) {
            return (obj instanceof MediationPublicResponse) && segment.equals(((MediationPublicResponse)obj).segment) && data.equals(((MediationPublicResponse)obj).data);
        }
        @Override public int hashCode() {
            return segment.hashCode();
        }
        @Override public String toString() {
            return "privateResponse("+segment+","+data+")";
        }
    }
}
