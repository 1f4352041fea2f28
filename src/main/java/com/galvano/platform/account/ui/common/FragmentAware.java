package com.galvano.platform.account.ui.common;

/**
 * fragment 핸들러
 */
public interface FragmentAware {
    
    // fragment 교체 실행
    public void fragmentSwitch(BaseFragment fragment);
    
    // fragment 종료 실행
    public void fragmentFinish(BaseFragment fragment);
    
    // 새로운 fragment가 생성 되었음을 통보한다.
	public void fragmentOnStart(BaseFragment fragment);

	/**
	 * Asks the handler to go back one step in the fragment history.
	 */
	public void fragmentPushBack();
	
	/**
	 * Takes a View visibility constant for the main area.
	 */
	public void setMainVisibility(int visibility);
}
