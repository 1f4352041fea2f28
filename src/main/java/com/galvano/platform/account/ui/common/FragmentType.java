/*
 * Tags each account screen with a menu kind and a back-navigation rule; JoypleActivity uses the
 * constant's name as the fragment and back-stack tag and reads the back rule when popping.
 */
package com.galvano.platform.account.ui.common;

public enum FragmentType {
    JOYPLE_LOGIN(MenuType.MAIN, BackType.DEFAULT),
    JOYPLE_ACCOUNT_SETTING(MenuType.MAIN, BackType.DEFAULT),
    JOYPLE_GUEST_ACCOUNT_LINK_UI(MenuType.MAIN, BackType.DEFAULT),
    JOYPLE_REGISTER(MenuType.LAYER, BackType.DEFAULT),
    JOYPLE_ENROLL(MenuType.LAYER, BackType.DEFAULT),
    JOYPLE_FIND_PASSWORD(MenuType.LAYER, BackType.DEFAULT),
    JOYPLE_FIND_PASSWROD_FINISHED(MenuType.LAYER,  BackType.PASS),
    JOYPLE_DELETE_ACCOUNT(MenuType.LAYER, BackType.DEFAULT),
    JOYPLE_CHANGE_PASSWORD(MenuType.LAYER, BackType.DEFAULT),
    JOYPLE_CHANGE_PASSWORD_CONFIRM(MenuType.LAYER,  BackType.PASS);
    
    /**
     * PASS marks a confirmation screen that popFragment removes together with the screen beneath
     * it, while DEFAULT pops alone.
     */
    public enum BackType {
        DEFAULT,
        PASS
    };
    public enum MenuType {
        MAIN,
        LAYER
    }
    
    /**
     * Set once per constant by the constructor.
     */
    public MenuType menuType;
    public BackType backType;
    
    FragmentType(MenuType menuType, BackType backType) {
        this.menuType = menuType;
        this.backType = backType;
    }
    
    public MenuType getMenuType() {
        return menuType;
    }
    
    public BackType getBackType() {
        return backType;
    }
}
