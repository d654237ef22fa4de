// Stand-in for the update-checker library the app was built with, which no registry serves.
package com.loveplusplus.update;

public class UpdateCheckException extends Exception {
    public UpdateCheckException(String message) {
        super(message);
    }
}
