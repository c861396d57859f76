/*
 * Callback that receives a boolean result together with an integer status code.
 */
package net.talrolor.panic.button.interfaces;

public interface UserExistListener {
    public abstract void isUserExist(boolean isUserExist,int status);
}
