/*
 * Hosts the forum browse screen for one module. It reads the module id from its arguments,
 * inflates a root layout that holds a child frame, and, after activity creation, posts a task that
 * adds a ForumBrowseFragment to that frame under a fixed tag. On each resume it registers itself
 * with MainActivity through a ParentFragmentChangeListener.
 */
package app.forum.browse;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.appyet.activity.MainActivity;
import com.online.tv.app.R;

import app.core.listener.ParentFragmentChangeListener;
import app.core.util.Logger;

public class ForumRootFragment extends Fragment
{
	public long moduleId;
		
    @Override    
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
		try
		{				
	        // A zero-delay post runs the transaction on a later turn of the message loop, outside
	        // the current lifecycle callback. The isAdded check covers removal in between.
	        new Handler().postDelayed(new Runnable()
			{				
				@Override
				public void run() 
				{
			        if (!ForumRootFragment.this.isAdded()) return;
			        
					// Add the browse fragment to the child frame if it is not there yet
					if (ForumRootFragment.this.getChildFragmentManager().findFragmentByTag("ForumBrowseFragment") == null)
					{
				        Fragment fragment = new ForumBrowseFragment();
						Bundle arguments = new Bundle();
						arguments.putLong("ModuleId", moduleId);
				        fragment.setArguments(arguments);
				        fragment.setRetainInstance(true);		
						FragmentTransaction ft = ForumRootFragment.this.getChildFragmentManager().beginTransaction();
				        ft.replace(R.id.forum_browse_root_frame, fragment, "ForumBrowseFragment");
				        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
				        ft.commit();
					}
				}
			}, 0L);
		}
		catch (Exception ex)
		{
			Logger.logException(ex);
		}		
    }
    
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);                
    }
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState) {
        
		// moduleId is read here, before the task posted from onActivityCreated uses it.
		this.moduleId = getArguments().getLong("ModuleId");
		
        View view = inflater.inflate(R.layout.forum_browse_root, container, false);
        return view;
    }
    	   
    @Override
    public void onResume() 
    {    
    	super.onResume();

    	try
		{
        	setMenuVisibility(true);

    		// The host is cast to MainActivity. Any other host throws here, and the exception is
    		// logged.
    		ParentFragmentChangeListener listener = new ParentFragmentChangeListener(((MainActivity)getActivity()), this);
        	((MainActivity)getActivity()).setParentFragmentChangeListener(listener);
		}
		catch (Exception ex)
		{
			Logger.logException(ex);
		}	
    }
    
}
