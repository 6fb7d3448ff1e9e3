/*
 * Lets the user take a photo with the camera or pick a geotagged picture from the gallery, then
 * passes the image bytes to UploadPictureActivity. onResume opens the camera and builds the
 * preview and buttons through setupCameraAndPreview; onPause releases the camera and nulls
 * mCamera, which tells later code to reopen it. A camera shot arrives as JPEG bytes in mPicture. A
 * gallery pick goes through onActivityResult, which requires EXIF coordinates, downsamples the
 * file with decodeFile and re-encodes it as PNG. Both routes end in startUpload.
 */
package selrolor.kultur.spots;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.hardware.Camera;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import selrolor.kultur.main.CultureApplication;
import selrolor.kultur.visitgentofte.R;

@SuppressLint({ "ParserError", "ParserError", "ParserError", "ParserError" , "NewApi" })
public class CapturePicActivity extends Activity
{
    // Holds the open camera, or null after onPause or after a failed open; onResume and the
    // capture button test it to decide whether to reopen.
    Camera                mCamera;
    CameraPreview         mPreview;
    Bitmap                mBitmap;
    // Holds the current flash mode string read from the camera parameters; null means the camera
    // reports no flash mode, and the flash button is then hidden.
    String                blitzMode;
    Context               mContext;
    static       int      rotation;
    // Request codes matched in onActivityResult: SELECT_PICTURE for the gallery chooser,
    // UPLOAD_INTENT for the upload screen.
    protected static final int SELECT_PICTURE = 312541;
    static final           int UPLOAD_INTENT  = 111;
    public static byte[]  picData;                              // picture handed over to UploadPictureActivity
    boolean reportRoadHole = false;
    // startUpload reads this flag to decide whether to send latLon, so it must be set before each
    // call.
    boolean fromGallery    = false;
    // ExifInterface.getLatLong fills this array with latitude at index 0 and longitude at index 1.
    public float[] latLon = new float[2];
    
    
    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        super.setContentView( R.layout.capture_pic );
        mContext= this;
    }
    
        
    @Override
    public void onActivityResult( int requestCode, int resultCode, Intent data )
    {
        // A successful upload closes this screen as well; any other upload result leaves the user
        // here to try again.
        if ( ( requestCode == UPLOAD_INTENT ) && ( resultCode == Activity.RESULT_OK ) )
        {
            finish();
        }
        else if ( ( requestCode == SELECT_PICTURE ) && ( resultCode == Activity.RESULT_OK ) )
        {
            Uri selectedImageUri = data.getData();
            // ExifInterface needs a file path, so the content URI is first resolved to one through
            // the MediaStore data column.
            String selectedImagePath = getPath( selectedImageUri );
            
            try
            {
                ExifInterface exifData = new ExifInterface( selectedImagePath );
                
                boolean latLongAvailable = exifData.getLatLong( latLon );
                
                // Pictures without GPS tags are refused with a message, and nothing is uploaded.
                if ( !latLongAvailable )
                {
                    Toast.makeText( this, getString( R.string.geo_location_error ), Toast.LENGTH_LONG ).show();
                }
                else
                {
                        // onPause released the camera when the chooser opened, and this callback
                        // runs before onResume, so the camera is reopened here. onResume then
                        // finds mCamera set and skips a second setup.
                        setupCameraAndPreview();
                        
                        ByteArrayOutputStream stream = new ByteArrayOutputStream();
                        // decodeFile returns null when the file can't be read, which makes
                        // compress throw and lands in the generic catch below. PNG is lossless, so
                        // the quality value of 100 has no effect.
                        decodeFile( new File( selectedImagePath ) ).compress( Bitmap.CompressFormat.PNG, 100, stream );
                        byte[] byteArray = stream.toByteArray();
                        fromGallery = true;
                        startUpload( byteArray );
                }
            }
            catch (java.lang.OutOfMemoryError e)
            {
                Log.e( "", "", e );
                Toast.makeText( this, R.string.couldnt_handle_picture, Toast.LENGTH_SHORT ).show();
            }
            catch ( Exception e )
            {
                Log.e( "", "", e );
                Toast.makeText( this, R.string.couldnt_handle_picture, Toast.LENGTH_SHORT ).show();
            }
        }
    }
    
    
    // Decodes an image file at reduced size. A first pass reads only the dimensions; the scale
    // then doubles while both halved dimensions still reach the target, which is the screen width
    // capped at 600. Example: a 3264x2448 file on a 720-pixel screen gives a target of 600. Scale
    // becomes 2 (1632 and 1224 pass), then 4 (816 and 612 pass), and 408 stops the loop, so the
    // bitmap decodes at 816x612. Returns null if the file can't be opened or read.
    private Bitmap decodeFile( File f )
    {
        Bitmap b = null;
        
        //Decode image size
        try
        {
            BitmapFactory.Options o = new BitmapFactory.Options();
            // Bounds-only decoding fills outWidth and outHeight without allocating pixel memory.
            o.inJustDecodeBounds = true;
            
            FileInputStream fis = new FileInputStream( f );
            BitmapFactory.decodeStream( fis, null, o );
            fis.close();
            
            WindowManager wm = (WindowManager)getSystemService( WINDOW_SERVICE );
            Display display = wm.getDefaultDisplay();
            
            int width;
            
            // Display.getSize is missing on older platform versions, so the deprecated getWidth
            // serves as the fallback there.
            try
            {
                Point size = new Point();
                display.getSize( size );
                width = size.x;
            }
            catch (NoSuchMethodError e)
            {
                width = display.getWidth();
            }
            
            if ( width > 600 )
            {
                width = 600;
            }
            
            //The new size we want to scale to
            final int REQUIRED_SIZE = width;
            
            //Find the correct scale value. It should be the power of 2.
            int scale = 1;
            while ( o.outWidth / scale / 2 >= REQUIRED_SIZE && o.outHeight / scale / 2 >= REQUIRED_SIZE )
            {
                scale *= 2;
            }
            
            //Decode with inSampleSize
            BitmapFactory.Options o2 = new BitmapFactory.Options();
            o2.inSampleSize = scale;
            
            // The bounds pass consumed and closed the first stream, so the file is reopened for
            // the real decode.
            fis = new FileInputStream( f );
            
            b = BitmapFactory.decodeStream( fis, null, o2 );
            fis.close();
        }
        catch (FileNotFoundException e)
        {
            Log.e( "", "", e );
        }
        catch (IOException e)
        {
            Log.e( "", "", e );
        }
        
        return b;
    }
    
    
    // Opens the camera and, only when that succeeds, wires the preview, flash toggle, capture
    // button and gallery button; on failure it shows an error toast and sets none of those
    // listeners. It runs again after each release, so it must tolerate repeated calls.
    private void setupCameraAndPreview()
    {
        System.gc();
        
        mCamera = getCameraInstance();
        
        if ( mCamera == null )
        {
            Toast contactPhoneToast = Toast.makeText( mContext, mContext.getString( R.string.spot_upload_error ), Toast.LENGTH_LONG );
            contactPhoneToast.setGravity( Gravity.CENTER, 0, 0 );
            contactPhoneToast.show();
            Log.i( "", "no camera avaliable" );
        }
        
        else
        {
            mCamera.setDisplayOrientation( 90 );
            
            final Camera.Parameters params = mCamera.getParameters();
            this.blitzMode = params.getFlashMode();
            
            final TextView blitzButton = (TextView)findViewById( R.id.spot_flash_button );
            
            if ( this.blitzMode == null )
            {
                blitzButton.setVisibility( View.GONE );
            }
            else
            {
                blitzButton.setText( "Blitz:\n" + this.blitzMode );
            }
            
            // Each tap cycles the flash through on, auto, off and back to on; any other reported
            // mode falls to off. The captured params object is changed and written back, so the
            // other settings read earlier are kept.
            blitzButton.setOnClickListener( new View.OnClickListener()
            {
                @Override
                public void onClick( View v )
                {
                    if ( blitzMode.equals( "on" ) )
                    {
                        blitzMode = "auto";
                    }
                    else if ( blitzMode.equals( "auto" ) )
                    {
                        blitzMode = "off";
                    }
                    else if ( blitzMode.equals( "off" ) )
                    {
                        blitzMode = "on";
                    }
                    else
                    {
                        blitzMode = "off"; // fallback for any other flash mode
                    }
                    
                    params.setFlashMode( blitzMode );
                    mCamera.setParameters( params );
                    blitzButton.setText( "Blitz:\n" + CapturePicActivity.this.blitzMode );
                }
            } );
            
            FrameLayout preview = (FrameLayout)findViewById( R.id.spot_camera_preview );
            // Clearing the container keeps repeated setups from stacking a new preview over the
            // old one.
            preview.removeAllViews();
            mPreview = new CameraPreview( this, mCamera );
            preview.addView( mPreview );
            
            View captureButton = findViewById( R.id.spot_capture_image_button );
            captureButton.setOnClickListener( new View.OnClickListener()
            {
                @Override
                public void onClick( View v )
                {
                    // A released camera is reopened before shooting; if reopening fails, the tap
                    // does nothing.
                    if ( mCamera == null )
                    {
                        setupCameraAndPreview();
                    }
                    
                    if ( mCamera != null )
                    {
                        // Only the JPEG callback is passed, with the shutter and raw callbacks
                        // null, so the picture bytes arrive in mPicture.
                        mCamera.takePicture( null, null, mPicture );
                    }
                }
            } );
            
            View chooseButton = findViewById( R.id.spot_choose_image_button );
            chooseButton.setOnClickListener( new View.OnClickListener()
            {
                @Override
                public void onClick( View v )
                {
                    Intent intent = new Intent();
                    intent.setType( "image/*" );
                    intent.setAction( Intent.ACTION_GET_CONTENT );
                    startActivityForResult( Intent.createChooser( intent, "Select Picture" ), SELECT_PICTURE );
                }
            } );
        }
    }
    
    
    // Resolves a content URI to a file path by reading the MediaStore data column of the first row
    // that a query on that URI returns.
    public String getPath( Uri uri )
    {
        String[] projection = { MediaStore.Images.Media.DATA };
        Cursor cursor = getContentResolver().query( uri, projection, null, null, null );
        int column_index = cursor.getColumnIndexOrThrow( MediaStore.Images.Media.DATA );
        cursor.moveToFirst();
        
        String path = cursor.getString( column_index );
        cursor.close();
        return path;
    }
    
    
    /**
     * Check if this device has a camera
     */
    private boolean checkCameraHardware( Context context )
    {
        return context.getPackageManager().hasSystemFeature( PackageManager.FEATURE_CAMERA );
    }
    

    
    // Opens the default camera and sets portrait orientation. Camera.open throws when the camera
    // is in use or unavailable; that exception is logged, so the caller receives null.
    public static Camera getCameraInstance()
    {
        Camera c = null;
        
        try
        {
            c = Camera.open();
            
            if ( c != null )
            {
                c.setDisplayOrientation( 90 );
            }
            
            if ( c == null )
            {
                c = null;
            }
            else if ( c == null )
            {
                throw new Exception( "camera is null" );
            }
        }
        catch (Exception e)
        {
            Log.e( "", "", e );
        }
        
        return c; // returns null if camera is unavailable
    }
    
    
    // Receives the JPEG bytes of a camera shot and marks the upload as not from the gallery, so no
    // coordinates are attached.
    private Camera.PictureCallback mPicture = new Camera.PictureCallback()
    {
    
        @Override
        public void onPictureTaken( byte[] data, Camera camera )
        {
            fromGallery = false;
            startUpload( data );
        }
    };
    
    
    @Override
    protected void onPause()
    {
        super.onPause();
        
        if ( mCamera != null )
        {
            // Releasing in onPause frees the camera for other apps while this one is in the
            // background; nulling the field makes onResume open it again.
            mCamera.release();
            mCamera = null;
        }
    }
    
    
    @Override
    protected void onResume()
    {
        super.onResume();
        rotation = getWindowManager().getDefaultDisplay().getRotation();
        
        if ( mCamera == null )
        {
            setupCameraAndPreview();
        }
    }
    
    
    // Hands the image to UploadPictureActivity. The bytes travel through the static picData rather
    // than the intent, the reportRoadHole flag is copied from this activity's own intent, and
    // latLon is added only for gallery images. The UPLOAD_INTENT request code lets
    // onActivityResult close this screen after a successful upload.
    private void startUpload( byte[] data )
    {
        Intent uploadPicIntent = new Intent( mContext, UploadPictureActivity.class );
        picData = data;
        uploadPicIntent.putExtra( "reportRoadHole", getIntent().getBooleanExtra( "reportRoadHole", false ) );
        uploadPicIntent.putExtra( "fromGallery", fromGallery );
        
        if ( fromGallery )
        {
            uploadPicIntent.putExtra( "latLon", latLon );
        }
        
        startActivityForResult( uploadPicIntent, UPLOAD_INTENT );
    }
    
    @Override
    public void onStart()
    {
        super.onStart();
        // The analytics session opens in onStart and closes in onStop, so the two calls stay
        // paired.
        FlurryAgent.onStartSession( this, CultureApplication.FLURRY_KEY );
    }


    @Override
    public void onStop()
    {
        super.onStop();
        FlurryAgent.onEndSession( this );
    }
}
