/*
 * Shows the comments on one item, identified by the "parentId" extra, and lets a logged-in user
 * post a new comment. Loading and sending each run a JSONTask with this activity as its
 * JSONCallBackListener; COMMENT_LIST_PROCESS and COMMENT_SEND_PROCESS tell the two runs apart.
 * getRequestObject builds the request, parseResultInBackground turns a response without an "Alert"
 * into a CommentsAdapter, and parseResult shows that adapter in the list or shows the alert. While
 * a send is pending, the list is hidden behind a spinning loader, and parseResult restores it.
 */
package selrolor.kultur.spots;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;

import selrolor.kultur.datamanagers.JSONCallBackListener;
import selrolor.kultur.datamanagers.JSONTask;
import selrolor.kultur.main.CultureApplication;
import selrolor.kultur.visitgentofte.R;

import org.json.JSONObject;

@SuppressLint({ "ParserError", "ParserError", "ParserError", "ParserError" })
public class CommentsActivity extends Activity implements JSONCallBackListener
{
    // Shows the comments; it is hidden while a comment is being sent and shown again in
    // parseResult.
    ListView    list;
    EditText    textField;
    // Spinning wheel shown while a send is pending.
    ImageView   loader;
    // Process codes passed to JSONTask and switched on in getRequestObject; the two values must
    // differ so each run gets its own request.
    static final int    COMMENT_LIST_PROCESS = 2;
    static final int    COMMENT_SEND_PROCESS = 3;
    // Id of the commented item; -1 means the intent carried none, and the activity then closes at
    // once.
    long        parentItemId                 = -1;
    int         type                         = -1;
    // Tracks whether the comment composer is shown: the write button toggles it and a send hides
    // it.
    boolean     createCommentVisible = false;
    
    
    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        super.setContentView( R.layout.activity_comments );
        findViewById( R.id.back_button ).setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( View v )
            {
                finish();
            }
        } );


        list = (ListView)findViewById( R.id.listview );
        loader = (ImageView)findViewById( R.id.loader_wheel );
        Animation myRotation = AnimationUtils.loadAnimation( this, R.anim.spin );
        loader.setAnimation( myRotation );
        
        Intent parsedData = getIntent();
        parentItemId = parsedData.getLongExtra( "parentId", -1 );
        
        // finish() does not end onCreate, so the rest of the setup sits in the else branch to keep
        // it from running without an id.
        if ( parentItemId == -1 )
        {
            Toast.makeText( this, getString( R.string.no_parent_error ), Toast.LENGTH_SHORT ).show();
            finish();
        }
        else
        {
            String parentName = parsedData.getStringExtra( "parentName" );
            TextView topHeaderText = (TextView)findViewById( R.id.top_header_text );
            
            // A name over 18 characters keeps its first 17 plus "...", so a 25-character name
            // becomes 20 characters; a name of exactly 18 stays whole.
            if ( parentName.length() > 18 )
            {
                parentName = parentName.substring( 0, 17 ) + "...";
            }
            
            topHeaderText.setText( parentName );
            
            // The comment list is requested as soon as the screen opens.
            JSONTask task = new JSONTask( this, false, COMMENT_LIST_PROCESS );
            task.execute();
            
            findViewById( R.id.spot_write_comment_button ).setOnClickListener( new View.OnClickListener()
            {
                @Override
                public void onClick( View arg0 )
                {
                    // A user who is not logged in gets the login dialog instead of the composer.
                    if( !CultureApplication.isLoggedIn() )
                    {
                        CultureApplication.loginDialog( CommentsActivity.this );
                    }
                    else
                    {
                        if ( createCommentVisible )
                        {
                            createCommentVisible = false;
                            findViewById( R.id.create_comment_container ).setVisibility( View.GONE );
                        }
                        else
                        {
                            createCommentVisible = true;
                            findViewById( R.id.create_comment_container ).setVisibility( View.VISIBLE );
                        }
                    }
                }
            } );
            
            textField = (EditText)findViewById( R.id.comment_textfield );
            
            findViewById( R.id.comment_send_comment ).setOnClickListener( new View.OnClickListener()
            {
                @Override
                public void onClick( View v )
                {
                    // The text is trimmed, so whitespace alone counts as empty and triggers the
                    // prompt instead of a send.
                    String text = textField.getText().toString().trim();
                    
                    if ( text.equals( "" ) )
                    {
                        Toast.makeText( v.getContext(), getString( R.string.write_comment ), Toast.LENGTH_SHORT ).show();
                    }
                    else
                    {
                        // Hides the composer and swaps the list for the loader until parseResult
                        // restores the list.
                        createCommentVisible = false;
                        findViewById( R.id.create_comment_container ).setVisibility( View.GONE );
                        Animation myRotation = AnimationUtils.loadAnimation( v.getContext(), R.anim.spin );
                        loader.setAnimation( myRotation );
                        loader.setVisibility( View.VISIBLE );
                        list.setVisibility( View.GONE );
                                                    
                        // Closes the soft keyboard that was open for the text field.
                        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow( textField.getWindowToken(), 0 );
                        
                        // getRequestObject reads textField again, so the text must not be cleared
                        // before the task runs. parseResult clears it once the comment is saved.
                        JSONTask task = new JSONTask( CommentsActivity.this, false, COMMENT_SEND_PROCESS );
                        task.execute();
                    }
                }
            } );
        }
    }
    
        
    // Builds the request body for a process code; returns null for an unknown code or when
    // building the object fails.
    @Override
    public JSONObject getRequestObject( int process )
    {
        JSONObject result = null;
        
        switch ( process )
        {
            case COMMENT_SEND_PROCESS:   // send comment
            {
                try
                {
                    // The send request starts from the standard values of JSONTask, then adds the
                    // comment action, the trimmed text, the item type and the create operation.
                    // Both id and commentid carry the parent id.
                    result = JSONTask.putStandardValues( new JSONObject() );
                    result.put( "action", "commentUpdate" );
                    result.put( "comment", textField.getText().toString().trim() );
                    result.put( "type", "spot_image" );
                    result.put( "operation", "create" );
                    result.put( "id", parentItemId );
                    result.put( "commentid", parentItemId );
                    
                    Log.i( "", "request: " + result.toString() );
                }
                catch (Exception e)
                {
                    Log.e( "", "", e );
                    result = null;
                }
                
                break;
            }
            
            case COMMENT_LIST_PROCESS:
            {
                try
                {
                    // The list request starts from a plain object without the standard values and
                    // uses a fixed deviceId.
                    result = new JSONObject();
                    result.put( "action", "commentList" );
                    result.put( "type", "spot_image" );
                    result.put( "commentid", parentItemId );
                    result.put( "id", parentItemId );
                    result.put( "deviceId", "Android123" );
                }
                catch (Exception e)
                {
                    Log.e( "", "", e );
                    result = null;
                }
                
                break;
            }
            
            default:
            {
                result = null;
                break;
            }
        }
        
        return result;
    }
    
    
    // Resets the loader and the list visibility for every process, including a null result. The
    // input is cleared only when the response has no "Alert".
    @Override
    public void parseResult( JSONObject resultObject, int process, Object objectFromBackground )
    {
        if ( resultObject != null && resultObject.optJSONObject( "Alert" ) == null )
        {
            textField.setText( "" );
        }
        loader.setAnimation( null );
        loader.setVisibility( View.GONE );
        // With this empty view set, an empty adapter shows the empty_text view instead of a blank
        // list.
        list.setEmptyView( (TextView)findViewById( R.id.empty_text ) );
        list.setVisibility( View.VISIBLE );
        
        if ( resultObject != null )
        {
            JSONObject error = resultObject.optJSONObject( "Alert" );
            
            if ( error != null )
            {
                // An alert response is shown by putting the whole response JSON in a toast.
                Toast.makeText( this, resultObject.toString(), Toast.LENGTH_SHORT ).show();
            }
            else
            {
                // objectFromBackground is expected to be the adapter from parseResultInBackground,
                // which creates one only when the response has no Alert.
                final CommentsAdapter adapter = (CommentsAdapter)objectFromBackground;
                
                list.setAdapter( adapter );
                // Taps on comment rows are accepted but do nothing.
                list.setOnItemClickListener( new AdapterView.OnItemClickListener()
                {
                    @Override
                    public void onItemClick( AdapterView<?> adapterView, View view, int i, long l )
                    {
                    }
                } );
                
                // Posting defers the selection until the list has taken the new adapter, so the
                // selection moves to the last comment row.
                list.post( new Runnable()
                {
                    @Override
                    public void run()
                    {
                        list.setSelection( adapter.getCount() - 1 );
                    }
                } );
            }
        }
    }
    
    
    @Override
    public Object parseResultInBackground( JSONObject result, int process )
    {
        // Builds the adapter only when the response has no Alert; otherwise it returns null, and
        // parseResult shows the alert instead.
        Object              parsedObject = null;
        JSONObject error = result.optJSONObject( "Alert" );
        
        if ( error == null )
        {
            parsedObject = new CommentsAdapter( result, this );
        }
        
        return parsedObject;
    }
    
    
    @Override
    public Context getContext()
    {
        // Supplies this activity as the listener's context.
        return this;
    }


    @Override
    public void onStart()
    {
        super.onStart();
        // Opens the analytics session here; onStop closes it.
        FlurryAgent.onStartSession( this, CultureApplication.FLURRY_KEY );
    }


    @Override
    public void onStop()
    {
        super.onStop();
        FlurryAgent.onEndSession( this );
    }
}
