/*
 * Callback from the account form; returning true makes the form close itself.
 */
package cn.renvotra.app.call.ui.accounts;

public interface SaveAccountListener {

    boolean saveAccount(String name, String phone);
}
