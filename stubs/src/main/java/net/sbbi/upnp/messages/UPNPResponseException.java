// Replacement for SBBI UPNPLib's UPNPResponseException: the UPnP error a gateway answered a SOAP call with.
package net.sbbi.upnp.messages;

public class UPNPResponseException extends Exception {
    public UPNPResponseException(int code, String description) {
        super(code + " " + description);
    }
}
