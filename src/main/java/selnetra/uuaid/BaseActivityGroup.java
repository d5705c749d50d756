/*
 * Base for activity groups that embed child activities in one container view, set fullscreen with
 * no title bar.
 */
package selnetra.uuaid;

import android.app.ActivityGroup;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

public class BaseActivityGroup extends ActivityGroup {
	protected ViewGroup m_Container ;
	
	@Override
	public void onCreate(Bundle b) {
		super.onCreate(b);
	    // requestWindowFeature only works before content is set, so subclasses must call
	    // super.onCreate before setContentView.
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
	    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN); 
	    setTheme(android.R.style.Theme_Light_NoTitleBar_Fullscreen);  	
	}
	
	/**
	 * Subclasses must assign m_Container before calling. Each call empties the container and fills
	 * it with the decor view of the child started or resumed under id.
	 */
	protected void runActivity( String id, Class<?> activityClazz ){
		m_Container.removeAllViews();
		m_Container.addView(getLocalActivityManager()
				.startActivity(id, 
						new Intent( this, activityClazz ))
				.getDecorView(),
				new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.FILL_PARENT, 
						ViewGroup.LayoutParams.FILL_PARENT)) ;
	}
	
	protected void runActivity( String id, Intent intent ){
		m_Container.removeAllViews();
		m_Container.addView(getLocalActivityManager()
				.startActivity(id, 
						intent)
				.getDecorView(),
				new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.FILL_PARENT, 
						ViewGroup.LayoutParams.FILL_PARENT)) ;
	}
}
