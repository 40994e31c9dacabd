/*
 * Keeps a stack of screens that are shown one at a time as the content of a single user-center
 * dialog. pushView builds a view by name, sets it as the dialog content, appends it to history and
 * initializes it. backView drops the top entry, reinstalls the one below and passes result
 * parameters to its onRouterBack. replaceView drops the top entry before pushing. The dialog must
 * be supplied through setDialogFragment and be added with a non-null Dialog; otherwise pushes are
 * logged and ignored, and backView only trims history.
 */
package com.landenex.android.lib;

import com.landenex.android.share.utils.landenexLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class landenexViewRouter {

    /**
     * Dialog whose content the router swaps; it is null until setDialogFragment is called and
     * again after destroy.
     */
    public landenexUserCenterDialog dialogFragment;
    /**
     * Views in push order; the last element is the one most recently set as dialog content,
     * provided the dialog was ready when it was pushed or restored.
     */
    private final List<landenexViewBase> history = new ArrayList<>();

    /**
     * Keys for pushView's switch. Views in this package refer to these constants, such as
     * LoginViewName, when navigating.
     */
    static final String LoginViewName = "login";
    static final String RegisterViewName = "register";
    static final String ResetPswdViewName = "resetPswd";
    static final String LoginByCodeViewName = "loginByCode";
    static final String HistoryLoginViewName = "historyLogin";
    static final String GuestAccountViewName = "guestAccount";
    static final String UserCenterViewName = "userCenter";
    static final String AccountManageViewName = "accountManage";
    static final String LoginManageViewName = "loginManage";
    static final String RealNameViewName = "realName";
    static final String BindViewName = "bind";
    static final String LoginByQrCodeViewName = "loginByQrCode";
    static final String ChangePswdViewName = "changePswd";
    static final String DestroyVerifyViewName = "destroyVerify";
    static final String RealNameMsgViewName = "realNameMsg";

    /**
     * Never removes the last remaining entry, so with one view in history nothing happens.
     * Example: [login, register] becomes [login], and login is set as content and given params,
     * such as the account map the register screen returns.
     */
    public void backView(Map<String, Object> params){
        try {
            if(history.size()>1){
                history.remove(history.size()-1);
                // The top entry has already been removed by this point, so when the dialog is not
                // ready, history shrinks but nothing is redisplayed.
                if(dialogFragment!=null && dialogFragment.isAdded() && dialogFragment.getDialog() != null){
                    landenexViewBase curView = history.get(history.size()-1);
                    dialogFragment.getDialog().setContentView(curView);
                    curView.onRouterBack(params);
                }
            }
        }catch (Exception e){
            landenexLog.exception(e);
        }
    }
    /**
     * Empties history without changing the dialog content.
     */
    public void clear(){
        history.clear();
    }
    /**
     * Dismisses the dialog only while it is added and leaves history as it is; exceptions are
     * logged.
     */
    public void close(){
        try {
            if(dialogFragment!=null && dialogFragment.isAdded()){
                dialogFragment.dismiss();
            }
        }catch (Exception e){
            landenexLog.exception(e);
        }
    }
    /**
     * After this, pushView rejects every call until setDialogFragment supplies a dialog again.
     */
    public void destroy(){
        clear();
        dialogFragment = null;
    }
    /**
     * Names without a case leave view null and are only logged, with history unchanged. Any
     * exception from construction or init is logged rather than rethrown.
     */
    public void pushView(String name, Map<String, Object> params){
        try {
            // Checked before any view is built, so nothing is created for a dialog that cannot
            // show it.
            if(dialogFragment==null || !dialogFragment.isAdded() || dialogFragment.getDialog() == null){
                landenexLog.e("landenexViewRouter pushView, dialog is not ready, " + name);
                return;
            }
            landenexViewBase view = null;
            switch (name){
                case LoginViewName:
                    // Every view is constructed with the dialog's context, which becomes the
                    // view's getContext().
                    view = new landenexViewLogin(dialogFragment.getDialog().getContext());
                    break;
                case RegisterViewName:
                    view = new landenexViewRegister(dialogFragment.getDialog().getContext());
                    break;
                case ResetPswdViewName:
                    view = new landenexViewResetPassword(dialogFragment.getDialog().getContext());
                    break;
                case LoginByCodeViewName:
                    view = new landenexViewLoginByCode(dialogFragment.getDialog().getContext());
                    break;
                case HistoryLoginViewName:
                    view = new landenexViewHistoryLogin(dialogFragment.getDialog().getContext());
                    break;
                case GuestAccountViewName:
                    view = new landenexViewGuestAccount(dialogFragment.getDialog().getContext());
                    break;
                case UserCenterViewName:
                    view = new landenexViewUserCenter(dialogFragment.getDialog().getContext());
                    break;
                case AccountManageViewName:
                    view = new landenexViewAccountManage(dialogFragment.getDialog().getContext());
                    break;
                case BindViewName:
                    view = new landenexViewBind(dialogFragment.getDialog().getContext());
                    break;
                case ChangePswdViewName:
                    view = new landenexViewChangePassword(dialogFragment.getDialog().getContext());
                    break;
                case DestroyVerifyViewName:
                    view = new landenexViewDestroyVerify(dialogFragment.getDialog().getContext());
                    break;
                case LoginManageViewName:
                    view = new landenexViewLoginManage(dialogFragment.getDialog().getContext());
                    break;
                case RealNameViewName:
                    view = new landenexViewRealName(dialogFragment.getDialog().getContext());
                    break;
            }
            if(view == null){
                landenexLog.e("landenexViewRouter pushView viewName not found, " + name);
            }else {
                // The view is shown and added to history before init runs, so a view that
                // replaces itself in init replaces its own entry. An exception in init is logged,
                // and the view stays shown and recorded.
                dialogFragment.getDialog().setContentView(view);
                history.add(view);
                view.init(params, this);
            }
        }catch (Exception e){
            landenexLog.exception(e);
        }
    }
    /**
     * The top entry is removed before pushView checks the dialog, so a rejected push leaves
     * history one shorter and the display unchanged. Example: [login, loginByCode] replaced with
     * "register" gives [login, register].
     */
    public void replaceView(String name, Map<String, Object> params){
        if(!history.isEmpty()){
            history.remove(history.size()-1);
        }
        pushView(name, params);
    }

    /**
     * Must be called before the first pushView; it leaves history untouched.
     */
    public void setDialogFragment(landenexUserCenterDialog dialogFragment){
        this.dialogFragment = dialogFragment;
    }
}
