// Stand-in for the Tencent QQ SDK (login and share): the listener of a login or share call.
package com.tencent.tauth;

public interface IUiListener {
    void onComplete(Object response);

    void onError(UiError error);

    void onCancel();
}
