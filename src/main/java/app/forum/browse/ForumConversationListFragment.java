/*
 * Shows a paged list of forum conversations for one module, fetching pages in the background and
 * appending each as the user scrolls to the bottom. onActivityCreated sets up the list, a spacer
 * header and a loading footer, then starts the first ConversationLoadTask, or reattaches the
 * adapter if an earlier task has already finished. Each task asks for page pageIndex + 1; on
 * success it advances pageIndex, appends the rows, and clears hasMore when a page comes back
 * short, which removes the footer and stops loads triggered by scrolling. The refresh menu item
 * and a result from the new-conversation screen both clear the rows, reset paging and reload.
 * Tapping a row stores the conversation in shared forum state and passes its id to the hosting
 * activity.
 */
package app.forum.browse;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.appyet.activity.forum.ForumNewConversationActivity;
import com.appyet.activity.forum.ForumSignInActivity;
import com.appyet.context.ApplicationContext;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.online.tv.app.R;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

import app.core.api.ForumClient;
import app.core.common.AppAsyncTask;
import app.core.common.MenuIconTint;
import app.core.model.forum.Conversation;
import app.core.model.forum.ConversationList;
import app.core.model.forum.ForumSession;
import app.core.util.ColorUtils;
import app.core.util.DateUtils;
import app.core.util.LayoutUtils;
import app.core.util.Logger;

public class ForumConversationListFragment extends Fragment {

	public ApplicationContext appContext;	
	public ConversationAdapter adapter;
	public OnConversationSelectedListener listener;
	public ConversationLoadTask loadTask;
	public ListView listView;
	public TextView emptyView;
	public static final String ARG_MODULE_ID = "ARG_MODULE_ID";
	public ForumSession forumSession;
	public long moduleId;
	/**
	 * Index of the last page that loaded successfully. -1 means none, so the first request asks
	 * for page 0.
	 */
	public int pageIndex = -1;
	/**
	 * Rows asked for per page. A page that returns fewer rows than this marks the end of the list.
	 */
	public int pageSize = 20;
	/**
	 * True while another page may exist. It gates loads triggered by scrolling and decides whether
	 * footerView is attached.
	 */
	public boolean hasMore = true;
	/**
	 * The scroll listener loads nothing while this is true. The success path of the load task sets
	 * it to false.
	 */
	public boolean loading = false;
	/**
	 * Inflated once and reused. It is removed when hasMore turns false and added back when paging
	 * is reset.
	 */
	public View footerView;
    
    @Override    
    public void onActivityCreated(Bundle savedInstanceState) {
    	
        super.onActivityCreated(savedInstanceState);
        
    	// This is the view built in onCreateView. Any exception in the setup below is logged
    	// rather than thrown, and the views after the failing step are left unset.
    	View view = this.getView();
    	
		try
		{
			// The host is cast to AppCompatActivity. A host of another type, or a missing action
			// bar, throws here into the catch below.
			ActionBar actionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeButtonEnabled(true);
			
			moduleId = getArguments().getLong(ARG_MODULE_ID);
    		// The session is later used to choose between the sign-in screen and the
    		// new-conversation screen.
    		forumSession = appContext.forumManager.getForumSession(moduleId);
			    		
    		emptyView = (TextView) view.findViewById(R.id.empty);
    		emptyView.setVisibility(View.GONE);
    		if (appContext.themeManager.isDarkTheme())
    		{
    			emptyView.setTextColor(getResources().getColor(R.color.main_text_dark));
    		}
    		else
    		{
    			emptyView.setTextColor(getResources().getColor(R.color.main_text_light));
    		}
    		
    		listView = (ListView) view.findViewById(R.id.list);
    		listView.setVisibility(View.GONE);
            // The spacer header pushes the first row down by the action bar height plus 2 dp. It
            // takes list position 0, so every adapter row sits one position later in the list.
            View header = new View(getActivity());
            header.setLayoutParams(new android.widget.AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, getActionBarHeight() + LayoutUtils.dpToPx(appContext, 2)));
            header.setMinimumHeight(getActionBarHeight());
            header.setClickable(true);
            listView.addHeaderView(header);
    		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					openConversation(position);
				}
			});
    		
    		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
				
				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {
					
				}
				
				@Override
				public void onScroll(AbsListView view, int firstVisibleItem,
						int visibleItemCount, int totalItemCount) {
					// This fires when the last visible row is the last list item, counting header
					// and footer. After one page there are 1 + 20 + 1 = 22 items, so
					// firstVisibleItem 16 with 6 visible gives 22 == 22 and triggers a load.
					if (hasMore && visibleItemCount > 0 && totalItemCount > 0 && firstVisibleItem + visibleItemCount == totalItemCount) {
						if (!loading) {
							// onScroll repeats while the list rests at the bottom. A new task
							// starts only after the previous one has finished, so pages are never
							// requested twice at once.
							if (loadTask != null) {
								if (loadTask.getStatus() == AppAsyncTask.TaskStatus.FINISHED) {
									loadTask = new ConversationLoadTask();
									loadTask.execute();
								}
							}
						}
					}
				}
			});
    		
    	    // The footer is added before any setAdapter call, which older platform releases
    	    // require. Once every page is loaded it is left out. It is not selectable, so a tap on
    	    // it never reaches openConversation, where it would be an item past the last.
    	    if (hasMore) {
        		footerView = LayoutInflater.from(getActivity()).inflate(R.layout.footer_loading, listView, false);
        		listView.addFooterView(footerView, null, false);
    	    }
    	    
    		// A finished task means data is already held, so the adapter is reattached without a
    		// new fetch. A task that is still running is left to fill the views when it completes.
    		// A null task means this is the first creation.
    		if (loadTask != null)
    		{
    			if (loadTask.getStatus() == AppAsyncTask.TaskStatus.FINISHED)
    			{
    				if (adapter != null)
    				{
						if (adapter.getCount() > 0)
						{
		    				listView.setAdapter(adapter);
	    					listView.setVisibility(View.VISIBLE);
	    					emptyView.setVisibility(View.GONE);
						}
						else
						{
		    				listView.setAdapter(adapter);
		    				listView.setVisibility(View.GONE);
	    					emptyView.setVisibility(View.VISIBLE);
						}
    				}
    				else
    				{
	    				// The adapter is still null here only when the finished task failed before
	    				// building one, so the empty view is shown.
	    				listView.setAdapter(adapter);
	    				listView.setVisibility(View.GONE);
    					emptyView.setVisibility(View.VISIBLE);
    				}
    			}
    		}
    		else
    		{
    			loadTask = new ConversationLoadTask();
    			loadTask.execute();
    		}
		}
		catch (Exception ex)
		{
			Logger.logException(ex);
		}
    }    
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
    	super.onActivityResult(requestCode, resultCode, data);
    	
    	// Request code 8 matches the one used to start the new-conversation screen.
    	// RESULT_FIRST_USER from that screen triggers a full reload.
    	if (requestCode == 8 && resultCode == Activity.RESULT_FIRST_USER) {
    		// Refresh Conversations
    		if (adapter != null) {
    			adapter.clear();
    			adapter.notifyDataSetChanged();
    			listView.setVisibility(View.GONE);
				emptyView.setVisibility(View.GONE);
    		}
			pageIndex = -1;
			// The footer is added back only if it was removed earlier, so it is never attached
			// twice.
			if (!hasMore) {
				hasMore = true;
				listView.addFooterView(footerView, null, false);
			}
			loadTask = new ConversationLoadTask();
			loadTask.execute();
    	}
    }
    
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        
        try 
        {
            // Make sure that the hosting Activity has implemented
            // the callback interface we have defined
            listener = (OnConversationSelectedListener) activity;
        } 
        catch (ClassCastException e) 
        {
            // The exception is rethrown with the activity named, so a host that does not implement
            // the listener fails at attach time.
            throw new ClassCastException(activity.toString() + " must implement OnConversationSelectedListener");
        }
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call, onCreateOptionsMenu and onOptionsItemSelected are not called for this
        // fragment.
        setHasOptionsMenu(true);
        // onActivityCreated and the load task both read appContext, so it must be set here first.
        appContext = (ApplicationContext)getActivity().getApplicationContext();        
    }
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }
    
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) 
	{
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.forum_conversationbox_option_menu, menu);
		
		try
		{
			MenuItem refreshItem = menu.findItem(R.id.menu_refresh);
			MenuItem newConversationItem = menu.findItem(R.id.menu_new_conversation);
			
			// Set Icon Color
			if (ColorUtils.getContrastColor(appContext.themeManager.getThemeConfig().ActionBarBgColor) == Color.WHITE)
			{
				refreshItem.setIcon(R.drawable.refresh);
				MenuIconTint.tint(appContext, refreshItem, R.color.white);
				
				newConversationItem.setIcon(R.drawable.pencil_outline);
				MenuIconTint.tint(appContext, newConversationItem, R.color.white);
			}
			else
			{
				refreshItem.setIcon(R.drawable.refresh);
				MenuIconTint.tint(appContext, refreshItem, R.color.grey600);
				
				newConversationItem.setIcon(R.drawable.pencil_outline);
				MenuIconTint.tint(appContext, newConversationItem, R.color.grey600);
			}
		}
		catch (Exception ex)
		{
			Logger.logException(ex);
		}		
	}
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.forum_conversation_box, null);
        return view;
    }
    
    @Override
    public void onStart() {
        super.onStart();

    }
    
    @Override
    public void onResume() {
        super.onResume();
		setMenuVisibility(true);
    }
    
    @Override
    public void onStop() {
        super.onStop();
        
    }
    
    @Override
    public void onDestroy() {     
        super.onDestroy();
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

    	switch (item.getItemId()) {
		case R.id.menu_refresh: {
			// Refresh Conversations
			if (loadTask == null || (loadTask != null && loadTask.getStatus() == AppAsyncTask.TaskStatus.FINISHED)) {
				if (adapter != null) {
	    			adapter.clear();
	    			adapter.notifyDataSetChanged();
	    			listView.setVisibility(View.GONE);
					emptyView.setVisibility(View.GONE);
	    		}
				// This resets paging, so the next load requests page 0 and later pages load again.
				pageIndex = -1;
				if (!hasMore) {
					hasMore = true;
					listView.addFooterView(footerView, null, false);
				}
				loadTask = new ConversationLoadTask();
				loadTask.execute();
			}
			break;
		}
		case R.id.menu_new_conversation:
			
			// Sign in first, otherwise start a new conversation
			if (!forumSession.isSignedIn())
			{
				// When signed out, only the sign-in screen opens, with no result expected. After
				// signing in, the user has to choose new conversation again.
				Intent intent = new Intent(appContext, ForumSignInActivity.class);
				intent.putExtra(ARG_MODULE_ID, moduleId);
				appContext.startActivity(intent);
			}
			else
			{
				Intent intent = new Intent(appContext, ForumNewConversationActivity.class);
				intent.putExtra(ARG_MODULE_ID, moduleId);
				// The screen is started through the host activity with request code 8, which
				// onActivityResult checks.
				getActivity().startActivityForResult(intent, 8);
			}
			break;
		default:
			break;
		} 
    	// Every item, handled or not, is also passed to the superclass.
    	return super.onOptionsItemSelected(item);
    }
    
	@Override
	public void onPrepareOptionsMenu(Menu menu) 
	{
    	MenuItem refreshItem = menu.findItem(R.id.menu_refresh);
    	refreshItem.setEnabled(true);		
	
		super.onPrepareOptionsMenu(menu);
	}
    
    public class ConversationLoadTask extends AppAsyncTask<Void, Void, ForumClient.Result<ConversationList>> {

		public ConversationLoadTask() {
		}

		@Override
		public void onPreExecute() {
			// onPreExecute runs before the background work, so the empty view is hidden and the
			// spinner shown before the request starts.
			emptyView.setVisibility(View.GONE);
			showProgress();
		}

		@Override
		public ForumClient.Result<ConversationList> doInBackground(Void... params) {
        	try
    		{
        		// The request is for the page after the last one loaded. For example, pageIndex -1
        		// requests page 0. Any exception is logged and null is returned, which
        		// onPostExecute treats as a failure.
        		return appContext.forumManager.getConversations(moduleId, pageIndex + 1, pageSize);
    		}
    		catch (Exception e)
    		{
    			Logger.logException(e);
    		}
        	
			return null;
		}

		@Override
		public void onProgressUpdate(Void... values) {

		}

		@Override
		public void onPostExecute(ForumClient.Result<ConversationList> result) {
			// The result can arrive after the fragment has been detached. Views, resources and
			// getString must not be touched then.
			if (!isAdded()) return;
			
	    	// An empty conversation list still passes this test. An empty first page therefore
	    	// shows the empty view and ends paging.
	    	if (result != null && result.success && result.data != null && result.data.conversations != null && result.data.conversations.size() >= 0)
	    	{
	    		pageIndex++;
	    		
	    		// The first successful page builds the adapter with the card layout for the
	    		// current theme. ArrayAdapter keeps the passed list as its backing list, so addAll
	    		// later appends to the same list that ConversationAdapter.conversations reads.
	    		if (adapter == null)
	    		{
		    		if (appContext.themeManager.isDarkTheme())
		    		{
		    			adapter = new ConversationAdapter(appContext, R.layout.forum_conversation_box, result.data.conversations, R.layout.forum_conversation_box_card_dark);
		    		}
		    		else
		    		{
		    			adapter = new ConversationAdapter(appContext, R.layout.forum_conversation_box, result.data.conversations, R.layout.forum_conversation_box_card_light);
		    		}
	    			listView.setAdapter(adapter);
	    		}
	    		else
	    		{
	    			adapter.addAll(result.data.conversations);
	    			// After the view is recreated the list can lack an adapter, so the existing
	    			// one is attached again.
	    			if (listView.getAdapter() == null)
	    			{
	        			listView.setAdapter(adapter);
	    			}
	    		}
	    		// A short page ends paging. For example, pages of 20, 20 and 7 stop after the
	    		// third. A last page of exactly 20 rows leaves hasMore true, and the empty page
	    		// that follows ends it.
	    		if (result.data.conversations.size() < pageSize) {
	    			hasMore = false;
	    		}

	    		if (!hasMore) {
	        		listView.removeFooterView(footerView);
	    		}
	    		
	    		if (adapter == null || adapter.getCount() == 0)
	    		{
	    			listView.setVisibility(View.GONE);
					emptyView.setVisibility(View.VISIBLE);
	    		}
	    		else
	    		{
	    			listView.setVisibility(View.VISIBLE);
					emptyView.setVisibility(View.GONE);
	    		}
	    		
	    		// After the first page, the list is positioned on the first row below the header.
	    		if (pageIndex == 0) listView.setSelectionAfterHeaderView();
	    		
	    		loading = false;
		    	
		    	fadeOutProgress();
	    	}
	    	else
	    	{
	    		// On failure pageIndex is unchanged, and rows already loaded stay shown, so a later
	    		// scroll asks for the failed page again. A non-empty server message is shown;
	    		// otherwise the standard error text is used.
	    		if (adapter == null || adapter.getCount() == 0)
	    		{
	    			listView.setVisibility(View.GONE);
					emptyView.setVisibility(View.VISIBLE);
	    		}
				
				//Show Error
				String message = null;
				if (result != null && result.message != null && result.message.length() > 0)
				{
					message = result.message;
				}
				else
				{
					message = getString(R.string.standard_error_message);
				}
				Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
	    	}
	    	
  	    	// This also runs after a failure, so the spinner is hidden on both outcomes.
  	    	fadeOutProgress();
		}
    }
    
    public final void fadeOutProgress() {
    	try
		{
    		// getView() is null once the view has been destroyed. The spinner is then left alone.
    		if (getView() != null) {
                ProgressBar progress = (ProgressBar) getView().findViewById(R.id.progress);
                Animation fade = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_fast);
                // The fade does not change visibility by itself, so the listener sets the bar to
                // GONE when the animation ends.
                fade.setAnimationListener(new HideProgressListener(progress));
                progress.startAnimation(fade);
			}
		}
		catch (Exception ex)
		{
			Logger.logException(ex);
		}    	
    }
    
    public final void showProgress() {
    	try
		{
    		((ProgressBar) getView().findViewById(R.id.progress)).setVisibility(View.VISIBLE);
		}
		catch (Exception ex)
		{
			Logger.logException(ex);
		}
    }
    
    public class HideProgressListener implements Animation.AnimationListener {
    	
    	public ProgressBar progressBar;
    	
    	public HideProgressListener(ProgressBar progress) {
    		progressBar = progress;
    	}

		@Override
		public void onAnimationEnd(Animation animation) {
			progressBar.setVisibility(View.GONE);
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
			
		}

		@Override
		public void onAnimationStart(Animation animation) {
			
		}
    	
    }
    
    // Position is shifted by one because of the list header
    public final void openConversation(int position) {
		Conversation conversation = adapter.getItem(position - 1);
		// The whole Conversation is stored in shared state, while the listener receives only the
		// module id and the conversation id.
		appContext.forumState.currentConversation = conversation;
    	listener.onConversationSelected(moduleId, conversation.id);
    }
    
    /**
     * The hosting activity must implement this, as onAttach enforces.
     */
    public interface OnConversationSelectedListener {
        public void onConversationSelected(Long moduleId, String conversationId);
    }

    public class ConversationAdapter extends ArrayAdapter<Conversation> {
    	
        public ApplicationContext appContext;
        public List<Conversation> conversations;
        public LayoutInflater inflater;
        public int layoutResId;

    	/**
    	 * textViewResourceId goes only to ArrayAdapter. Rows are inflated from resId in getView.
    	 */
    	public ConversationAdapter(Context context, int textViewResourceId, List<Conversation> objects, int resId) {
            super(context, textViewResourceId, objects);
            this.appContext = (ApplicationContext)context.getApplicationContext();
            this.conversations = objects;
            this.layoutResId = resId;
            this.inflater = (LayoutInflater)appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
    	        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) 
        {
	        ConversationViewHolder holder = null;
	        
	        try
			{
		        // The holder caches the child lookups once per inflated row. Recycled rows reuse
		        // them through the tag.
		        if (convertView == null)
		        {
		            convertView = inflater.inflate(this.layoutResId, null, false);
		            
		            holder = new ConversationViewHolder();
		            holder.authorView = (TextView) convertView.findViewById(R.id.conversationauthor);
		            holder.timeView = (TextView) convertView.findViewById(R.id.conversationtime);
		            holder.titleView = (TextView) convertView.findViewById(R.id.conversationtitle);
		            holder.contentView = (TextView) convertView.findViewById(R.id.shortcontent);
		            holder.avatarView = (SimpleDraweeView) convertView.findViewById(R.id.usericon);
		            convertView.setTag(holder);
		        }
		        else
		        {
		            holder = (ConversationViewHolder) convertView.getTag();
		        }
		
		        Conversation c = this.conversations.get(position);
		        String avatar = null;
		        String userName = null;
		        // The avatar URL and the name come from the participants map entry keyed by
		        // authorId. The username is stored as bytes and is decoded with the platform
		        // default charset.
		        if (c.participants != null)
		        {
		        	if (c.participants.containsKey(c.authorId))
		        	{
		        		@SuppressWarnings("unchecked")
						HashMap<String, Object> user = (HashMap<String, Object>) c.participants.get(c.authorId);
		        		if (user.containsKey("icon_url"))
		        		{
		        			avatar = (String) user.get("icon_url");
		        		}
		        		if (user.containsKey("username"))
		        		{
		        			userName = new String((byte[])user.get("username"));
		        		}
		        	}
		        }
		        	
		        	// With a URL, a Fresco controller is built that takes over the recycled view's
		        	// old controller. Otherwise a default avatar for the current theme is shown.
		        	if (avatar != null && avatar.length() > 0)
		        	{
		        		Uri uri = Uri.parse(avatar);
						PipelineDraweeControllerBuilder dcb = Fresco.newDraweeControllerBuilder().setUri(uri);
						dcb.setAutoPlayAnimations(true);
						dcb.setOldController(holder.avatarView.getController());
						DraweeController controller = dcb.build();
				            
				        holder.avatarView.setController(controller);
		        	}
		        	else
		        	{
		                if (appContext.themeManager.isDarkTheme())
		        		{
		                	holder.avatarView.setImageResource(R.drawable.default_avatar_dark);
		        		}
		        		else
		        		{
		                	holder.avatarView.setImageResource(R.drawable.default_avatar_light);
		        		}
		        	}
		        
		        if (userName == null)
		        {
		        	// When there is no participant name, the raw author id is shown instead.
		        	userName = c.authorId;
		        }
		        
		        holder.authorView.setText(userName);
		        
				Date date = c.time;
				if (date != null) {
					holder.timeView.setVisibility(View.VISIBLE);
					
					// A time from today shows the clock time only; any other day shows the date,
					// both in the device's default time zone. A null time keeps the view visible
					// with empty text.
					if (DateUtils.isSameDay(date, new Date())) {
						holder.timeView.setText(DateUtils.formatTime(appContext, date, TimeZone.getDefault()));
					} else {
						holder.timeView.setText(DateUtils.formatDate(appContext, date, TimeZone.getDefault()));
					}
				} else {
					holder.timeView.setVisibility(View.VISIBLE);
					holder.timeView.setText("");
				}
		        
		        if (appContext.themeManager.isDarkTheme())
		        {
		        	holder.titleView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
		        	holder.timeView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
		        	holder.authorView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
		        	holder.contentView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
		        }
		        else
		        {
		        	holder.titleView.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
		        	holder.timeView.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
		        	holder.authorView.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
		        	holder.contentView.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
		        }
		        
		        // The title row is hidden when the title is null or empty.
		        if (c.title != null && c.title.length() > 0)
		        {
		        	holder.titleView.setVisibility(View.VISIBLE);
		        	holder.titleView.setText(c.title);
		        }
		        else
		        {
		        	holder.titleView.setVisibility(View.GONE);
		        }
			}
	    	catch (Exception ex)
			{
	    		Logger.logException(ex);
			}
            // After an exception, the row is returned as far as it was bound.
            return convertView;
        }

    }

    public class ConversationViewHolder {
    	public SimpleDraweeView avatarView;
        public TextView authorView;
        public TextView timeView;
        public TextView titleView;
        public TextView contentView;
    }
    
    /**
     * This reads the actionBarSize attribute through the host activity's theme. It returns -1 if
     * the attribute has no dimension.
     */
    public int getActionBarHeight() {
    	final TypedValue tv = new TypedValue();
        final int[] attribute = new int[] { R.attr.actionBarSize };
        final TypedArray array = getActivity().obtainStyledAttributes(tv.data, attribute);
        final int actionBarSize = array.getDimensionPixelSize(0, -1);
        array.recycle();
        return actionBarSize;
    }

}
