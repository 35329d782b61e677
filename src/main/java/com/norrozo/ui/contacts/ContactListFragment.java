/*
 * Shows the phone's contacts in an alphabetically sectioned ListView with a tappable letter strip
 * and a live search box, and drives loading those contacts. On first view creation it either waits
 * for the user's database update choice or runs ReadPhoneBookContactsTask against the database; an
 * empty database falls back to a phonebook read, which chains into InsertContactsToDBTask, and
 * both paths end in showContacts. generateContactMap fills three parallel lists (alphabets,
 * cellPositions, sectionIndexes) that PhoneBookAdapter reads to interleave letter header rows with
 * contact rows. While searching, isSearchList is true and the adapter indexes searchList directly
 * instead. The fragment also handles the rate, language and reload menu actions and receives
 * progress callbacks through ActivityInterface.
 */
package com.norrozo.ui.contacts;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.norrozo.custom.ActivityInterface;
import com.norrozo.custom.AppDebugLog;
import com.norrozo.customviews.ContactImageView;
import com.norrozo.data.AppConstant;
import com.norrozo.data.ApplicationData;
import com.norrozo.data.Contact;
import com.norrozo.data.ContactAccount;
import com.norrozo.ui.MainActivity;
import com.meex.duplicatecontacts.deletemultiplecontacts.NorroZo;
import com.meex.duplicatecontacts.deletemultiplecontacts.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.regex.Pattern;

public class ContactListFragment extends Fragment implements View.OnClickListener,AdapterView.OnItemClickListener,View.OnTouchListener,DialogInterface.OnClickListener,ActivityInterface
{
	/**
	 * Inflated once and kept, so later onCreateView calls return the same view and skip setup.
	 */
	private View view  = null;
	
	private LinearLayout alphabetContainer;
	/**
	 * Distinct first letters in list order, with "#" for names that start with a non-letter; each
	 * gets one header row and one button in the strip.
	 */
	private ArrayList<String> alphabets;
	
	private ListView listView;
	
	/**
	 * The full list from appData. searchList holds only matches and is rebuilt on every keystroke.
	 */
	private ArrayList<Contact> contacts;
	private ArrayList<Contact> searchList;
	
	private PhoneBookAdapter adapter;
	
	private AlertDialog.Builder dialog;
	private AlertDialog.Builder languageDialog;
	
	private Context context;
	private ApplicationData appData;
	
	private MainActivity mainActivity;
	
	private android.app.ProgressDialog mProgressDialog;	
	private AlertDialog appRateDialog;
	
	/**
	 * Selects how the adapter counts and binds rows: true means rows map one to one onto
	 * searchList, false means rows go through cellPositions with header rows mixed in.
	 */
	private boolean isSearchList = false;

	private LayoutInflater inflater;
	/**
	 * One entry per list row when not searching: at a header row it holds an index into alphabets,
	 * at any other row an index into contacts.
	 */
	private ArrayList<Integer> cellPositions;
	/**
	 * Row positions of the header rows, in the same order as alphabets; a row is a header exactly
	 * when its position is in this list.
	 */
	private ArrayList<Integer> sectionIndexes;
	private ImageView btnCancelSearch;
	private TextInputLayout searchInputLayout;
	private EditText searchText;
	
	private MenuItem btnChangeLang;
	private MenuItem btnRateApp;
	private MenuItem btnReloadContacts;
	
	/**
	 * Argument passed to ReadPhoneBookContactsTask, which hands it back unchanged so onPostExecute
	 * knows which source was read.
	 */
	private final int FLAG_READ_FROM_PHONEBOOK = 0;
	private final int FLAG_READ_FROM_DB = 1;
	
	/**
	 * Kept so onClick(DialogInterface, int) can tell this dialog's buttons apart from the rate
	 * dialog's.
	 */
	private AlertDialog reloadContactsDialog;

	private final int FLAG_RPLACE_DB = 0;
	private final int FLAG_UPDATE_DB = 1;
	
	/**
	 * Set in onCreateView from appData; while true, initialize shows the update panel instead of
	 * reading contacts, and DBUpdateTask clears it before running initialize again.
	 */
	public boolean newDBAvailable = false;
	
	public ContactListFragment()
	{
		
	}
	
	/**
	 * Fragments restored by the system go through the no-argument constructor, leaving
	 * mainActivity null; onCreateView and checkForNull then take it from getActivity().
	 */
	@SuppressLint("ValidFragment")
	public ContactListFragment(MainActivity activity) {
		AppDebugLog.println("In ContactListFragment : "+activity);
		mainActivity=activity;
	}

	/**
	 * Does nothing until onCreateView has run; after that it restores any lost references and
	 * refreshes the list.
	 */
	public void tabChanged()
	{
		AppDebugLog.println("view in tabChanged of ContactListFragment : "+view);
		
		if(view != null)
		{
			checkForNull();
			
			reloadContacts();	
		}
	}
	
	public void tabUnSelected()
	{
		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		// Inflate the layout for this fragment
		
		AppDebugLog.println("In onCreateView : "+mainActivity+" : "+getActivity());
		
		// Setup below runs only on the first call, because view is kept across calls.
		if(view == null)
		{
			view = inflater.inflate(R.layout.fragment_contact_list, container,false);
			setHasOptionsMenu(true);
			
			listView        = view.findViewById(R.id.phoneBookContacts);
			alphabetContainer      = view.findViewById(R.id.alphabets);
			btnCancelSearch  = view.findViewById(R.id.btnCancel);
			searchText      = view.findViewById(R.id.searchText);
			searchInputLayout = view.findViewById(R.id.searchContainer);
			
			context = NorroZo.getAppContext();
			
			appData = ApplicationData.getSharedInstance();			

			if(mainActivity == null)
				mainActivity =  (MainActivity) getActivity();
			
			appData.setActivityOrientation(mainActivity);

			this.inflater = LayoutInflater.from(mainActivity);
			
			contacts = appData.getContacts();
			
			newDBAvailable =  appData.checkForDBUpdate();
			
			initialize();
		}
		return view;
	}

	/**
	 * Also run again by DBUpdateTask after the database is updated or replaced. By then
	 * newDBAvailable is false, so that second pass reads from the database.
	 */
	private void initialize()
	{
		searchList = new ArrayList<Contact>();			
		cellPositions = new ArrayList<Integer>();
		sectionIndexes = new ArrayList<Integer>();
		alphabets        = new ArrayList<String>();
		
		listView.setEmptyView(view.findViewById(R.id.msg));
		
		// An older database waits for the user's Update or Replace on the update panel.
		if(newDBAvailable)
			mainActivity.showUpdateBGR();
		else
			readPhoneBookContacts(FLAG_READ_FROM_DB);
		
		setInitialiUI();
		
		setListners();
	}
	
	private void checkForNull()
	{
		if(context == null)
			context = NorroZo.getAppContext();

		if(appData == null)
			appData = ApplicationData
					.getSharedInstance();

		if(mainActivity == null)
			mainActivity =  (MainActivity) getActivity();

		if(inflater == null)
			inflater = LayoutInflater.from(mainActivity);
	}

	@Override
	public void onResume() 
	{
		super.onResume();
		AppDebugLog.println("In onResume of ContactListFragment : ");
		
		reloadContacts();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		inflater.inflate(R.menu.menu_contacts, menu);
		
		// Takes the menu items by position, so it depends on menu_contacts listing rate, language
		// and reload in that order; each icon is tinted with the toolbar button color.
		btnRateApp = menu.getItem(0);
		Drawable rateApp = btnRateApp.getIcon();
		rateApp.setColorFilter(ContextCompat.getColor(mainActivity, R.color.toolbar_menu_btn_color), PorterDuff.Mode.SRC_ATOP);
		
		btnRateApp.setVisible(true);
		
		btnChangeLang = menu.getItem(1);
        Drawable changeLang = btnChangeLang.getIcon();
        changeLang.setColorFilter(ContextCompat.getColor(mainActivity, R.color.toolbar_menu_btn_color), PorterDuff.Mode.SRC_ATOP);
			
		btnChangeLang.setVisible(true);
		
		btnReloadContacts = menu.getItem(2);
        Drawable load = btnReloadContacts.getIcon();
        load.setColorFilter(ContextCompat.getColor(mainActivity, R.color.toolbar_menu_btn_color), PorterDuff.Mode.SRC_ATOP);

        btnReloadContacts.setVisible(true);
        
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();
		
		switch (id)
		{
			case R.id.action_rate_app:
				appData.openApplicationInPlayStore(mainActivity, mainActivity.getPackageName());
				break;
			case R.id.action_change_lang:
				showSelectionDialog();
				break;
			case R.id.action_reload_contacts:
				loadFromPhoneBook();
				break;
		}
		
		return false;
	}

	/**
	 * Runs on every resume and tab change. While adapter is still null the first load has not
	 * finished, so only the count hint is updated.
	 */
	private void reloadContacts()
	{
		contacts = appData.getContacts();
		
		AppDebugLog.println("In reloadContacts of ContactListFragment : "+appData.isAnyContactModified+" : "+contacts.size());
		
		if(adapter != null)
		{
			// Other tabs clear the change flag first, and merges and restores append to the list,
			// so the sections are rebuilt from the sorted list on every reload.
			Collections.sort(contacts);
			generateContactMap();
			
			AppDebugLog.println("isSearchList In onResume of ContactListFragment : "+isSearchList+" : "+searchList.size());
			
			if(isSearchList)
			{
				if(appData.isAnyContactDeleted)
				{
					// When searching, appData's deleted position is the search row the user opened
					// in onItemClick, so that row is removed here when appData reports a deletion.
					searchList.remove(searchList.get(appData.getDeletedContactPosition()));
					
					appData.isAnyContactDeleted = false;
				}
				
				adapter.setContacts(searchList);
			}
			else
			{			
				adapter.setContacts(contacts);
			}
			
			adapter.notifyDataSetChanged();
		}
		
		// Called whether or not the adapter exists, so the hint count and letter strip follow the
		// current list size.
		setContactCount();
	}
	
	/**
	 * The letter strip stays hidden until showContacts has contacts to index.
	 */
	private void setInitialiUI()
	{
		alphabetContainer.setVisibility(View.GONE);
	}
	
	private void setListners()
	{
		btnCancelSearch.setOnClickListener(this);
		listView.setOnTouchListener(this);
		listView.setOnItemClickListener(this);
		
		//For User`s search text.
		searchText.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				// Rebuilds searchList from scratch on each keystroke by testing every contact in
				// contacts.
				if(contacts != null && adapter != null && searchList != null)
				{
					searchList.clear();		
					String searchString = searchText.getText().toString();	   	        
					boolean isPhoneNumberSearchRequired = false;
					
					if(searchString.length() > 0)  
					{
						btnCancelSearch.setVisibility(View.VISIBLE);
						
						char firstChar = searchString.charAt(0);
						// A leading digit turns on phone number matching as well, so typing "55"
						// also finds contacts whose numbers contain 55.
						isPhoneNumberSearchRequired = Character.isDigit(firstChar);
					}
					else
					{
						btnCancelSearch.setVisibility(View.GONE); 
					}
					
					AppDebugLog.println("isPhoneNumberSearchRequired : "+isPhoneNumberSearchRequired);
					
					// With an empty string every contact matches, so searchList becomes a copy of
					// contacts in the same order; that is why rows still line up with
					// cellPositions even though isSearchList is false.
					for (int i = 0; i < contacts.size(); i++)
					{
						checkContactForSearchResult(searchString, contacts.get(i),isPhoneNumberSearchRequired);
					}
				    
				    if(searchString.length() > 0)  
				    {
				    	isSearchList = true;	
						alphabetContainer.setVisibility(View.GONE);	
				    }
				    else
				    {
				    	isSearchList = false;
						alphabetContainer.setVisibility(View.VISIBLE);
				    }
				    
				    adapter.setContacts(searchList);			
					adapter.notifyDataSetChanged();
					
					setContactCount();	
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) 
			{
			}
			
			@Override
			public void afterTextChanged(Editable s) 
			{

			}
		});
	}
	
	/**
	 * A contact matches when the search text appears anywhere in its name, ignoring case, or, for
	 * digit searches, in any of its phone numbers.
	 */
	private void checkContactForSearchResult(String searchString,Contact contact,boolean isPhoneNumberSearchRequired)
	{
		boolean isMatchFound = false;
		
		String contactName = contact.getName().toString();

		// Pattern.quote treats the text literally, so characters such as "+" or "(" in a typed
		// number are not read as regex syntax.
		Pattern pattern = Pattern.compile(Pattern.quote(searchString), Pattern.CASE_INSENSITIVE);

		if(pattern.matcher(contactName).find())
		{
			isMatchFound = true;
		}
		
		if(isPhoneNumberSearchRequired)
		{
			for (String phoneNumber : contact.getPhoneNumbers()) 
			{
				Pattern phoneNumberPattern = Pattern.compile(Pattern.quote(searchString), Pattern.CASE_INSENSITIVE);
				
				if(phoneNumberPattern.matcher(phoneNumber).find())
				{
					isMatchFound = true;
				}			}
		}

		//if not already added then only add it.
		if(isMatchFound && !searchList.contains(contact))
		{
			searchList.add(contact);
		}
	}
	
	private void loadFromPhoneBook()
	{
		// Passes this for both buttons, so Yes and No both arrive in onClick(DialogInterface,
		// int), which tells them apart by reloadContactsDialog.
		reloadContactsDialog = appData.showConfirmationAlert(mainActivity, context.getString(R.string.alert_title_confirm), context.getString(R.string.msg_load_contacts), context.getString(R.string.yes), context.getString(R.string.no), this, this);
	}
    
	@SuppressLint("NewApi")
	private void readPhoneBookContacts(int flag)  
	{
		ReadPhoneBookContactsTask readContactsTask =  new ReadPhoneBookContactsTask();
			// From API 11 a plain execute() waits on the single serial executor shared with every
			// other AsyncTask; the thread pool lets this read run alongside them.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				readContactsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, flag);
			else
				readContactsTask.execute(flag);
	}

	/**
	 * Puts the number of rows being shown into the search field hint: the match count while
	 * searching, the full count otherwise.
	 */
	private void setContactCount()
	{
		int count = 0;
		
		if(isSearchList)
    	{
    		count = searchList.size();
    	}
    	else
    	{
    		count = contacts.size();
    	}
		
		// Skipped when the fragment is not attached, for example when a background callback
		// finishes after the user has left the screen.
		if(isAdded())
			searchInputLayout.setHint(String.format(context.getString(R.string.searchHint), count));
		
		if(!isSearchList && alphabetContainer != null )
		{
			alphabetContainer.setVisibility(View.VISIBLE);
			
			if(contacts.size() <= 0)
				alphabetContainer.setVisibility(View.GONE);
		}
	}
	
    /**
     * Example: contacts [Adam, Anna, Bob] gives alphabets [A, B], cellPositions [0, 0, 1, 1, 2]
     * and sectionIndexes [0, 3]. Rows are then header A, Adam, Anna, header B, Bob. Contacts with
     * empty names get no row at all.
     */
    private void generateContactMap()
    {
		alphabets.clear();
		cellPositions.clear();
		sectionIndexes.clear();
		
		for (int i = 0; i < contacts.size(); i++)
		{
	        Contact record = contacts.get(i);
	        
	        if(record.getName().length() > 0)
	        {
		        String startLetter = record.getName().substring(0, 1).toUpperCase();
		        		      
			    if(!Character.isLetter(startLetter.charAt(0)))
				{
					startLetter = "#";
				}
			        
		        if (alphabets.indexOf(startLetter) == -1)
		        {
		    		// The new header's row is the current length of cellPositions, and that row
		    		// stores the letter's index in alphabets; the contact itself goes in the row
		    		// after it.
		    		sectionIndexes.add(cellPositions.size());	        	
		        	cellPositions.add(alphabets.size());
		        	alphabets.add(startLetter);
		        }
		        
		        cellPositions.add(i);
	        }
    	}

		alphabetContainer.removeAllViews();
		
		for (String alphabet : alphabets)
		{
			// Each letter button's tag holds its header's row position so a tap can scroll
			// straight to it.
			int sectionIndex = sectionIndexes.get(alphabets.indexOf(alphabet));
		
			TextView alphabetView = (TextView) inflater.inflate(R.layout.view_alphabet, alphabetContainer, false);
			alphabetView.setText(alphabet);
			alphabetView.setTag(R.id.txtAplhabet, sectionIndex);
			alphabetView.setOnClickListener(this);
			alphabetContainer.addView(alphabetView);
		}
    }
    
    private void alphabetClicked(View view)
    {
    	// The tag was stored as an Integer, and toString plus parseInt turns it back into a row
    	// index for setSelection.
    	int sectionIndex = Integer.parseInt(view.getTag(R.id.txtAplhabet).toString());
    	
    	AppDebugLog.println("sectionIndex In alphabetClicked : "+sectionIndex);
    	
    	listView.setSelection(sectionIndex);
    }

	/**
	 * Shared end point of the database read and the phonebook import. It sorts the list, clears
	 * each contact's isChecked flag, rebuilds sections, binds the adapter once, then runs the rate
	 * check and closes the progress dialog.
	 */
	private void showContacts()
	{
        Collections.sort(contacts);
        
		setContactCount();
		
		AppDebugLog.println("Total Contacts in showContacts : "+contacts.size());	
		
		for (int i = 0; i < contacts.size(); i++) 
		{
			Contact contact = contacts.get(i);
			contact.isChecked = false;
		}
		
	 	generateContactMap();
		
		// The adapter is created only once, holding appData's list; later refreshes swap lists
		// with setContacts instead.
		if (adapter == null)
		{
			contacts = appData.getContacts();
			adapter = new PhoneBookAdapter(mainActivity, contacts);
			listView.setAdapter(adapter);
		}
		
		adapter.notifyDataSetChanged();	
		
		if(view != null)
		{
			// The search bar is hidden when there are no contacts to search.
			RelativeLayout searchBar     = view.findViewById(R.id.searchBar);
			searchBar.setVisibility(View.VISIBLE);
			
			if(contacts.size() <= 0)
				searchBar.setVisibility(View.GONE);
		}
		
		if(isSearchList == false )
		{
			alphabetContainer.setVisibility(View.VISIBLE);
			
			if(contacts.size() <= 0)
				alphabetContainer.setVisibility(View.GONE);
		}
		
		checkForAppRateDialog();
	
	   mainActivity.sendLatestApplicationRequest();
	   
	   cancelProgressDialog();
	}
	
	private void cancelButtonPressed()
	{
		clearSearchResult();	
	}
	
	/**
	 * setText("") fires the watcher right away, which fills searchList with every contact and sets
	 * isSearchList to false; the clear that follows empties it again before the adapter goes back
	 * to the full list.
	 */
	private void clearSearchResult()
	{
		searchText.setText("");
		searchList.clear();
		isSearchList = false;
		
		if(adapter != null)
		{
			adapter.setContacts(contacts);
			adapter.notifyDataSetChanged();
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) 
	{			

		Intent i = new Intent(mainActivity.getApplicationContext(),ContactDetailsActivity.class);
		
		if(!isSearchList)
		{
			// Header rows are disabled in the adapter, so a tapped row always holds a contact
			// index here.
			i.putExtra("position", cellPositions.get(position));
		}
		else
		{
			// Remembers the search row so reloadContacts can drop it from searchList if the
			// contact is deleted on the details screen.
			appData.setDeletedContactPosition(position);
			// The details screen gets the contact's index in the full list, not its row in the
			// search results.
			i.putExtra("position", contacts.indexOf(searchList.get(position)));
		}
		
		i.putExtra("Flag", "ContactList");
		mainActivity.startActivity(i);
	}
	
	//When clicked on an alphabet or on the search Cancel button.
	
	@Override
	public void onClick(View v) 
	{
		int id = v.getId();
		
		switch (id)
		{
		case R.id.txtAplhabet:
			
			alphabetClicked(v);
			
			break;

		case R.id.btnCancel:
			
			cancelButtonPressed();

			break;
			
		default:
			break;
		}
	}
	//From ActivityInterface.
	
	@Override
	public void setProgressBar(int maxCount, int progressCount) 
	{
		if(mProgressDialog != null)
		{
			mProgressDialog.setMax(maxCount);
			mProgressDialog.setProgress(progressCount);
			
			if(progressCount == maxCount)
			{
				updateList();
			}
		}
	}

	@Override
	public void updateList() 
	{
		// Posted to the UI thread so it works when called from a background task, since dialogs
		// and the adapter must only be touched on the main thread.
		mainActivity.runOnUiThread(new Runnable() 
		{
			@Override
			public void run()
			{
				cancelProgressDialog();
				AppDebugLog.println("In updateList : ");
				if(adapter != null)
				{
					Collections.sort(contacts);
					adapter.notifyDataSetChanged();
					setContactCount();
				}	
			}
		});
	}
	
	/**
	 * With no focused view it falls back to searchText, because hiding the keyboard needs some
	 * window token.
	 */
	private void hideSoftKeyBoard()
	{
		View view = mainActivity.getCurrentFocus();
		
		if(view == null)
			view = searchText;
		
		InputMethodManager imm =  (InputMethodManager) mainActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
		
		imm.hideSoftInputFromWindow(view.getWindowToken(),0);
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) 
	{
		// ACTION_MASK removes the pointer-index bits so a multi-touch down event is still seen as
		// ACTION_DOWN.
		switch (event.getAction() & MotionEvent.ACTION_MASK) 
		{
		case MotionEvent.ACTION_DOWN:
			hideSoftKeyBoard();			
			break;

		}

		// Returning false leaves the touch to the ListView, so scrolling and item clicks still
		// work.
		return false;
	}
	
	@SuppressWarnings("deprecation")
	private void showProgressDialog(String msg)
	{
		AppDebugLog.println("In showProgressDialog : "+mProgressDialog+" : "+msg);
		
		// One dialog is reused across tasks; each call resets message, style and a 0 to 100 range,
		// and setProgressBar may replace that range later.
		if(mProgressDialog == null)
			mProgressDialog = new android.app.ProgressDialog(mainActivity);
		
		mProgressDialog.setMessage(msg);
		mProgressDialog.setProgressStyle(android.app.ProgressDialog.STYLE_HORIZONTAL);
		mProgressDialog.setCancelable(false);
		mProgressDialog.setProgress(0);
		mProgressDialog.setMax(100);
		
		// Showing a dialog on a finishing activity fails, so in that case it is configured but not
		// shown.
		if(mainActivity != null && !mainActivity.isFinishing())
			mProgressDialog.show();
	}
	
	private void cancelProgressDialog()
	{
		AppDebugLog.println("In cancelProgressDialog : ");
		
		if(mainActivity != null && !mainActivity.isFinishing())
		{
			if(mProgressDialog != null)
			{
				mProgressDialog.cancel();
				// Set to null so the next showProgressDialog builds a new dialog rather than
				// reusing a cancelled one.
				mProgressDialog = null;
			}
		}
	}
	
	/**
	 * Called with the user's choice on the update panel; this path calls appData.updateDB with
	 * this fragment as the progress receiver.
	 */
	public void updateDB()
	{
		//Update Database with latest Records
		AppDebugLog.println("Update DB Selected : ");
		
		showProgressDialog(context.getResources().getString(R.string.dialog_msg_db_updation));

		DBUpdateTask dbUpdateTask = new DBUpdateTask();
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			dbUpdateTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,FLAG_UPDATE_DB);
		else
			dbUpdateTask.execute(FLAG_UPDATE_DB);
	}
	
	/**
	 * The other update panel choice: DBUpdateTask calls appData.createLatestDB(true) and passes no
	 * progress receiver.
	 */
	public void replaceDB()
	{
		//Replace Database with latest Records
		AppDebugLog.println("Replace DB Selected : ");
		
		showProgressDialog(context.getResources().getString(R.string.dialog_msg_db_replace));

		DBUpdateTask dbUpdateTask = new DBUpdateTask();
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			dbUpdateTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,FLAG_RPLACE_DB);
		else
			dbUpdateTask.execute(FLAG_RPLACE_DB);
	}

	//Shows the language list; selecting one asks to restart the app in that language.
	private void showSelectionDialog()
	{
		// The builder is built once and reused; languageCodes and languages are parallel arrays,
		// so the tapped index picks both the name and the code.
		if (languageDialog == null)
		{
			languageDialog = new AlertDialog.Builder(mainActivity);
			languageDialog.setTitle(R.string.msg_select_language);
			languageDialog.setNegativeButton(context.getString(R.string.cancelButton), null);
            languageDialog.setCancelable(true);
					
			final String[] languageCodes = getResources().getStringArray(R.array.language_codes_list);
			
			final String[] languages = getResources().getStringArray(R.array.language_list);
         			
			languageDialog.setItems(languages, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					final int selectedLngCodeIndex = which;
					
					appData.showConfirmationAlert(mainActivity, context.getString(R.string.alert_title_msg), context.getString(R.string.alert_body_app_restart), context.getString(R.string.button_ok), context.getString(R.string.cancelButton),new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							AppDebugLog.println("Selected Lng : "+selectedLngCodeIndex+" : "+languages[selectedLngCodeIndex]+" : "+languageCodes[selectedLngCodeIndex]);
							
							
							String curAccountStr                   = appData.getManageScreenAccountFilter();
							// The account filter is stored as names joined by "~"; it is split
							// here so its first entry can be swapped.
							ArrayList<String> accountStrings = new ArrayList<String>(Arrays.asList(curAccountStr.split("~")));	
							String lbl_all                                   = context.getString(R.string.lbl_all);
							boolean isAllAccountSelected         = accountStrings.contains(lbl_all);
							
							AppDebugLog.println("isAllAccountSelected in curAccountStr :"+isAllAccountSelected);
							
							appData.setAppLanguage(languageCodes[selectedLngCodeIndex]);
							appData.changeAppLanguage(appData.getAppLanguage());
							
							//Replace the "all" label with its text in the new language.
							if(isAllAccountSelected)
							{
								// The label is taken to be the first entry. For example, ["All",
								// "Work"] becomes [new label, "Work"] and is joined back as "new
								// label~Work", with no separator in front of the first name.
								accountStrings.remove(0);
								accountStrings.add(0, context.getString(R.string.lbl_all));

								String newAccountStr = "";

								for (String accountName : accountStrings)
								{
									if(newAccountStr.length() <= 0)
										newAccountStr = accountName;
									else
										newAccountStr = newAccountStr+"~"+accountName;
								}
								
								AppDebugLog.println("newAccountStr :"+newAccountStr);
								
								appData.setManageScreenAccountFilter(newAccountStr);
								// Both screens' filters get the same rebuilt string.
								appData.setRemoveScreenAccountFilter(newAccountStr);
							}
							
							restartApplication();
						}
					}, null);
				}
			});
		}

		 languageDialog.create().show();
	}
	
	/**
	 * Starts the app's launch activity again with CLEAR_TOP, drops the shared ApplicationData so
	 * the new start builds it fresh, then finishes this activity.
	 */
	public void restartApplication()
	{
		Intent i = mainActivity.getBaseContext().getPackageManager().getLaunchIntentForPackage( mainActivity.getBaseContext().getPackageName() );
	    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    startActivity(i);
	    
	    ApplicationData.setSharedInstance(null);
	    
	    mainActivity.finish();
	}
	
	/**
	 * Runs once per completed contact load. A count equal to SHOW_DIALOG_NEVER means rating is
	 * done or declined, so only the latest-app dialog can appear.
	 */
	private void checkForAppRateDialog()
	{
	    int noOfTimesAppOpened = appData.getNoOfTimesAppOpened();
	    
	    boolean isNetwork = appData.getConnectionDetector().isConnectingToInternet();
	    
	    AppDebugLog.println("noOfTimesAppOpened In checkForAppRateDialog : "+isNetwork+" : "+noOfTimesAppOpened);

	    if(noOfTimesAppOpened == AppConstant.SHOW_DIALOG_NEVER)
	    {
	    	mainActivity.showLatestApplicationDialog();
	    }
	    else
	    {
	    	noOfTimesAppOpened++;
	    	appData.setNoOfTimesAppOpened(noOfTimesAppOpened);

	    	String APP_NAME = context.getResources().getString(R.string.app_name);
	  
	    	//Check for app rate only when network is available.
	    	if(isNetwork)
	    	{
	    		// The rate dialog appears on every load whose stored count is a multiple of
	    		// NO_OF_APP_OPENS_TO_SHOW_RATE_DIALOG while online; any other load shows the
	    		// latest-app dialog instead.
	    		if( noOfTimesAppOpened % AppConstant.NO_OF_APP_OPENS_TO_SHOW_RATE_DIALOG == 0 )
	    		{
	    			appRateDialog =  new AlertDialog.Builder(mainActivity)
				    			.setCancelable(false)
				    			.setTitle(context.getString(R.string.alert_title_msg))
				    			.setMessage(String.format(context.getResources().getString(R.string.alert_body_app_rating_dialog), APP_NAME))
				    			.setPositiveButton(context.getString(R.string.btn_rate), this)
				    			.setNegativeButton(context.getString(R.string.btn_later), this)
				    			.setNeutralButton(context.getString(R.string.btn_never), this)
				    			.show();
	    		}
	    		else {
                    mainActivity.showLatestApplicationDialog();
                }
	    	} else {
                mainActivity.showLatestApplicationDialog();
            }
	    }
	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		// Handles both the rate dialog and the reload confirmation, told apart by comparing
		// against the stored dialog references.
		if(dialog.equals(appRateDialog))
		{
			if(which == DialogInterface.BUTTON_POSITIVE)
			{
				appData.setNoOfTimesAppOpened(AppConstant.SHOW_DIALOG_NEVER);  
				appData.openApplicationInPlayStore(mainActivity, mainActivity.getPackageName());
			}
			else if(which == DialogInterface.BUTTON_NEGATIVE)
			{
				// "Later" puts the count back to 0, so the dialog waits another full cycle of
				// loads before it returns.
				appData.setNoOfTimesAppOpened(0);  
			}
			else
			{
				// The neutral "Never" button stops the dialog for good, the same as rating.
				appData.setNoOfTimesAppOpened(AppConstant.SHOW_DIALOG_NEVER);  
			}
		}
		else if(dialog == reloadContactsDialog)
		{
			if(which == DialogInterface.BUTTON_POSITIVE)
			{
				reloadContactsFromPhonebook();	
			}

			dialog.cancel();
		}
	}
	
	/**
	 * Clears appData's merged list, account list and both account filters and sets
	 * isAnyContactModified. It then empties local section data and adds back the all-contacts
	 * account before starting a fresh phonebook read.
	 */
	private void reloadContactsFromPhonebook()
	{
		appData.deleteContact(null);
		appData.deleteContactId(null);
		appData.getMergedContacts().clear();
		appData.getContactAccounts().clear();
		appData. setManageScreenAccountFilter("");
		appData.setRemoveScreenAccountFilter("");
		
		appData.isAnyContactModified = true;
		
		searchList.clear();
		cellPositions.clear();
		sectionIndexes.clear();
		alphabets.clear();

		listView.setEmptyView(view.findViewById(R.id.msg));
		appData.getContactAccounts().add(appData.createContactAccountForAllContacts());
		readPhoneBookContacts(FLAG_READ_FROM_PHONEBOOK);
	}

	private class ReadPhoneBookContactsTask extends AsyncTask<Integer, Void, Integer>
	{
		@Override protected void onPreExecute()
		{
			super.onPreExecute();
		}

		@Override
		protected Integer doInBackground(Integer... params)
		{
			int flag = params[0];
			
			AppDebugLog.println("In doInBackground of ReadPhoneBookContactsTask: "+flag);
			
			// Dialog and window changes must happen on the main thread, so they are posted from
			// here while the reading itself stays on the worker thread.
			if(flag == FLAG_READ_FROM_PHONEBOOK )
			{
				mainActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						showProgressDialog(context.getResources().getString(R.string.msg_reading_contacts));

						// The screen stays on for the whole import; InsertContactsToDBTask clears
						// the flag once the contacts are saved.
						mainActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
					}
				});

				appData.readPhoneBookContacts(ContactListFragment.this);
			}
			else
			{
				mainActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						showProgressDialog(context.getResources().getString(R.string.msg_reading_contacts_from_db));
					}
				});

				// The database is read only when appData holds no contacts yet; otherwise the list
				// already in memory is reused.
				if(appData.getContacts() != null
						&& appData.getContacts().size() <= 0) {
					appData.readContactList(ContactListFragment.this);
				}
			}
			
			// The flag is returned unchanged so onPostExecute can branch on the source that was
			// read.
			return flag;
		}

		@Override
		protected void onPostExecute(Integer flag)
		{
			AppDebugLog.println("In onPostExecute of ReadPhoneBookContactsTask : "+flag);

			if(flag == FLAG_READ_FROM_DB )
			{
				contacts = appData.getContacts();
				AppDebugLog.println("After DB Reading In onPostExecute of ReadPhoneBookContactsTask : "+contacts.size()+" : "+appData.shouldReloadContacts());
				
				// An empty database means nothing has been imported yet, so it falls through to a
				// phonebook read; that read reuses the progress dialog already on screen.
				if(contacts.size() == 0)
				{
					readPhoneBookContacts(FLAG_READ_FROM_PHONEBOOK );
					return;
				}
				else
				{
					// Account refresh runs in its own task alongside showContacts; both use the
					// single shared progress dialog.
					if(appData.shouldReloadContacts())
					{
						ReadContactAccountsTask readContactAccountsTask =  new ReadContactAccountsTask();
						if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
							readContactAccountsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
						else
							readContactAccountsTask.execute();						
					}
					
					appData.setContactImgCircleColors();
					appData.setContactPhoneNumberList();		
					showContacts();
					alphabetContainer.setVisibility(View.VISIBLE);				
				}
			}
			else
			{
				// The phonebook read is done; the contacts are then written to the database, and
				// that task shows its own progress message.
				cancelProgressDialog();
				
				AppDebugLog.println("Reading from PhoneBook Finished.Lets Save to DB.");
				
				InsertContactsToDBTask insertContactsToDBTask =  new InsertContactsToDBTask();
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
					insertContactsToDBTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				else
					insertContactsToDBTask.execute();
			}
			
			ArrayList<ContactAccount> contactAccounts = appData.getContactAccounts();
			
			AppDebugLog.println("Total contactAccounts in onPostExecute of ReadPhoneBookContactsTask : "+contactAccounts.size());
			
			for (ContactAccount contactAccount : contactAccounts)
			{
				AppDebugLog.println("Contact accountName in onPostExecute of ReadPhoneBookContactsTask : "+contactAccount.getAccountName()+" : "+contactAccount.getAccountType());
			}
		}
	}	
	
	
	/**
	 * Saves freshly read phonebook contacts to the database, then shows them and offers to start
	 * duplicate finding.
	 */
	private class InsertContactsToDBTask extends AsyncTask<Void, Void, Void>
	{
		@Override 
		protected 
		void onPreExecute()
		{
			super.onPreExecute();
			
			// onPreExecute runs on the main thread before the worker starts, so the dialog can be
			// shown directly here.
			showProgressDialog(context.getResources().getString(R.string.msg_inserting_contacts));
		}

		@Override
		protected Void doInBackground(Void... params)
		{
			AppDebugLog.println("In doInBackground of InsertContactsToDBTask : "+appData.getTmpContacts().size());
			
			appData.insertContactsIntoDB(ContactListFragment.this);
			
			contacts = appData.getContacts();
			
			AppDebugLog.println("After DB Insertion In doInBackground of InsertContactsToDBTask : "+contacts.size());
			
			appData.setContactImgCircleColors();
			
			return null;
		}

		@Override 
		protected 
		void onPostExecute(Void flag)
		{
			appData.setContactAccounts();
				
			AppDebugLog.println("In onPostExecute of InsertContactsToDBTask : "+flag);
			
			appData.setContactPhoneNumberList();		
			// Marks the list as changed so reloadContacts and the other tabs pick up the imported
			// contacts.
			appData.isAnyContactModified = true;
			showContacts();
			alphabetContainer.setVisibility(View.VISIBLE);
			
			if(appData.shouldReloadContacts())
			{
				appData.setReloadContacts(false);	
			}		

			// Ends the keep-screen-on window that the phonebook read started.
			mainActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			
			cancelProgressDialog();

			// The prompt has no cancel-on-outside-touch, so the user must pick Find or Later; Find
			// also sets the backup message flag and switches to the manage tab.
			appData.showConfirmationAlert(mainActivity, getString(R.string.alert_title_msg), getString(R.string.alert_body_start_duplicate_finding) ,getString(R.string.btn_find), getString(R.string.btn_later), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();

					appData.setShouldShowProPurchaseDialog(true);
					appData.setShouldBackUpMsgShow(true);
					mainActivity.changeTab(AppConstant.TAB_MANAGE_CONTACTS);
				}
			}, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
					appData.setShouldShowProPurchaseDialog(true);
				}
			}).setCancelable(false);
		}
	}

	/**
	 * Reloads account information for the contacts already loaded and clears the reload flag when
	 * it finishes.
	 */
	private class ReadContactAccountsTask extends AsyncTask<Void, Void, Void>
	{
		@Override
		protected
		void onPreExecute()
		{
			super.onPreExecute();

			showProgressDialog(context.getResources().getString(R.string.alert_body_wait));
		}

		@Override
		protected Void doInBackground(Void... params)
		{
			AppDebugLog.println("In doInBackground of ReadContactAccountsTask : "+appData.getTmpContacts().size());

			appData.readContactAccounts(ContactListFragment.this,appData.getContacts());

			return null;
		}

		@Override
		protected
		void onPostExecute(Void flag)
		{
			AppDebugLog.println("In onPostExecute of ReadContactAccountsTask : "+flag);
			cancelProgressDialog();

			if(appData.shouldReloadContacts())
			{
				appData.setReloadContacts(false);
			}
		}
	}
	
	/**
	 * Runs the update or replace chosen on the update panel, then hides the panel and starts the
	 * normal load again through initialize.
	 */
	private class DBUpdateTask extends AsyncTask<Integer, Void, Integer>
	{
		@Override
		protected Integer doInBackground(Integer... params)
		{
			int flag = params[0];
			if(flag == FLAG_RPLACE_DB)
			{
				appData.createLatestDB(true);
			}
			else
			{
				appData.updateDB(ContactListFragment.this);
			}
			return flag;
		}

		@Override
		protected void onPostExecute(Integer flag)
		{
			mainActivity.hideUpdateBGR();
			cancelProgressDialog();

			newDBAvailable = false;

			initialize();
		}
	}
	
	/**
	 * Row source for the ListView. Outside search it maps rows through the fragment's
	 * cellPositions and sectionIndexes; inside search it maps row n to contacts[n].
	 */
	private class PhoneBookAdapter extends BaseAdapter implements SectionIndexer
	{
		private Context context;	
		/**
		 * Swapped by setContacts between the fragment's full list and searchList.
		 */
		private ArrayList<Contact> contacts;
		private HashMap<String, Integer> alphaIndexer;	
	    private String[] sections;
	 
		public PhoneBookAdapter(Context context, ArrayList<Contact> contacts)
		{
			this.context = context;	 
			this.contacts = contacts;
			
			alphaIndexer = new HashMap<String, Integer>();
		}
		
		/**
		 * Walks the list from the end so each first letter is left holding its lowest index:
		 * [Adam, Anna, Bob] gives A→0 and B→2, and sections becomes [A, B].
		 */
		private
		void generateSections()
		{
			int size = contacts.size();
			
			alphaIndexer.clear();
		 	    
		    for (int i = size - 1; i >= 0; i--) 
		    {
		    	Contact element = contacts.get(i);
				
				alphaIndexer.put(element.getName().substring(0, 1), i);
			}	        
		 		 
			Set<String> keys = alphaIndexer.keySet(); 
			
			Iterator<String> it = keys.iterator();
			ArrayList<String> keyList = new ArrayList<String>();
			
			while (it.hasNext())
			{
				String key = it.next();
				keyList.add(key);
			}
			
			Collections.sort(keyList);
			
			sections = new String[keyList.size()]; 
			keyList.toArray(sections); 
		}
		
		public void setContacts(ArrayList<Contact> contacts)
		{
			this.contacts = contacts;
		}

		//Data-Binding.
		private View getSectionCell(int position, View convertView,ViewGroup parent) 
		{
			cellHolder holder;
			
			if (convertView == null)
			{
				convertView = inflater.inflate(R.layout.cell_alphabet_section,parent, false);
	
				holder = new cellHolder();
				holder.name = convertView.findViewById(R.id.txtTitle);
											
				convertView.setTag(holder);

			}
			else
			{
				holder = (cellHolder) convertView.getTag();
			}
		
			// At a header row cellPositions holds an index into alphabets, so this prints that
			// section's letter.
			holder.name.setText(alphabets.get(cellPositions.get(position)));
	
			return convertView;
		}
		
		//Data-Binding
		private View getGeneralCell(int position, View convertView,ViewGroup parent) 
		{
			cellHolder holder;
			
			if (convertView == null)
			{
				convertView = inflater.inflate(R.layout.cell_contactlist,parent, false);
	
				holder = new cellHolder();
				holder.name = convertView.findViewById(R.id.name);
				holder.contactImage = convertView.findViewById(R.id.contactImage);
				holder.contactCircle = convertView.findViewById(R.id.contactImageCircle);
				convertView.setTag(holder);

			}
			else
			{
				holder = (cellHolder) convertView.getTag();
			}
			
			Contact contact = null;
			
			if(isSearchList)
			{
				contact = contacts.get(position);
			}
			else
			{
				int index = -1;
				
				// Outside search the row is mapped to a contact index through cellPositions; rows
				// beyond cellPositions leave index at -1.
				if(cellPositions.size() > position)
					index = cellPositions.get(position);
				
				if(contacts.size() > index)
					contact = contacts.get(index);
			}
			
			if(contact != null)
			{
				holder.name.setText(contact.getName());

				String imgPath = contact.getImage();
				// The photo file is decoded on every bind; when no bitmap comes back, a colored
				// circle with the name's first letter is shown instead.
				Bitmap bm = BitmapFactory.decodeFile(imgPath);

				holder.contactImage.setVisibility(View.GONE);
				holder.contactCircle.setVisibility(View.GONE);

				if(bm == null)
				{
					holder.contactCircle.setVisibility(View.VISIBLE);

					String name = contact.getName();
					
					// An empty name would make substring(0, 1) throw, so "#" stands in for the
					// letter.
					if(name.length() <= 0)
						name = "#";
					
					String firstLetterStr = name.substring(0, 1);
					holder.contactCircle.setFirstLetter(firstLetterStr);
					holder.contactCircle.setCircleColor( contact.getContactImgCircleColor() );
					holder.contactCircle.setTag(position);

				}
				else
				{
					holder.contactImage.setVisibility(View.VISIBLE);
					holder.contactImage.setImageBitmap(bm);
					holder.contactImage.setTag(position);
				}
			}
			return convertView;
		}
		
		@Override
		public int getCount() 
		{
			// Outside search the count includes header rows, so it is the number of contacts with
			// names plus the number of letters.
			return (isSearchList ? contacts.size() :cellPositions.size());
		}
	
		@Override
		public Object getItem(int position)
		{
			// Header rows return the section letter and other rows return the Contact, both found
			// through cellPositions.
			return (sectionIndexes.indexOf(position) != -1 ? alphabets.get(cellPositions.get(position)) : contacts.get(cellPositions.get(position)));
		}
	
		@Override
		public long getItemId(int position) 
		{
			return position;
		}
	
		@Override
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			int type = getItemViewType(position);
			switch (type) 
			{
				case AppConstant.CELL_TYPE_SECTION:
					convertView = getSectionCell(position, convertView,parent);
		
					break;
		
				case AppConstant.CELL_TYPE_GENERAL:
		
					convertView = getGeneralCell(position, convertView,parent);
					break;
			}
			return convertView;
		}
		
		@Override
		public int getViewTypeCount()
		{
			// Two view types let the ListView recycle header and contact rows separately, so
			// convertView always carries the right layout and holder.
			return 2;
		}
		
		@Override
		public int getItemViewType(int position)
		{
			// Headers exist only outside search; every search row is a contact.
			return  (!isSearchList && sectionIndexes.indexOf(position) != -1 ? AppConstant.CELL_TYPE_SECTION : AppConstant.CELL_TYPE_GENERAL);
		}
		
		//Section header rows are not clickable.
		@Override
		public boolean isEnabled(int position)
		{
			return (getItemViewType(position) != AppConstant.CELL_TYPE_SECTION ? true : false);
		}

		@Override
		public int getPositionForSection(int section) 
		{
			String	letter = sections[section];
			// Returns the first row index recorded for that section's letter by generateSections.
			return alphaIndexer.get(letter);
		}


		@Override
		public int getSectionForPosition(int position) 
		{
			return 0;
		}


		@Override
		public Object[] getSections() 
		{
			return sections;
		}
				
		/**
		 * Caches child views per row; section cells fill only name, contact cells fill all three.
		 */
		private class cellHolder
		{
			TextView name;
			ImageView contactImage ;
			ContactImageView contactCircle;
		}
	}

}
