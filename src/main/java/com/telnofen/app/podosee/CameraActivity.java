/*
 * Full-screen photo screen. onResume opens the front or back camera, and the surface callbacks
 * then attach the preview and choose focus, picture size and flash before starting it. The
 * shutter, pressed directly or through a five-second countdown, feeds the JPEG callback, which
 * rotates the image (and mirrors it for the front lens), recompresses it into imageData and shows
 * the review overlay. Saving writes that buffer to external storage and registers it with the
 * gallery. It then either returns RESULT_OK or, when ImageType is 2, uploads the same buffer as a
 * multipart POST and reports the server's answer. The camera, isReady, imageData and saveFileName
 * are shared across these steps, and saveLocalFile must run before the upload because it sets the
 * file name the upload sends.
 */
package com.telnofen.app.podosee;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.StrictMode;
import android.util.Log;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telnofen.app.podosee.data.GlobalData;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

@SuppressLint({ "InlinedApi", "NewApi" })
public class CameraActivity extends BaseActivity implements SurfaceHolder.Callback {
    private Camera mCamera;
    private SurfaceView mVideoView;
    public ImageView imageView;
    public RelativeLayout menuCase;
    private ImageView changeCam;
    private ImageView takePhoto;
    private ImageView timerTakePhoto;
    private ImageView closeProgram;
    private Button sendImage;
    private Button readyPhoto;
    private ImageView changeFlashMode;
    private TextView zoomText;
    
    SurfaceHolder holder;
    
    //Camera Control Variable
    boolean isFrontCam = false;
    // True only between onResume and onPause or closeActivity, that is, while mCamera holds an
    // open camera.
    boolean isReady = false;
    // Last recompressed JPEG, kept until saved or uploaded and dropped on pause or close.
    byte[] imageData = null;
    int flashMode = GlobalData.CAMERA_FLASH_AUTO;
    // Countdown seconds for the timed shutter, reset to 5 on each timer press.
    int delayTime = 5;
    // 0 means unzoomed. Otherwise it holds the zoom index applied by changeZoom, so the next call
    // toggles back to 0.
    int zoomType = 0;
    // 2 means upload after saving. Any other value, including the default 1, just saves and
    // returns.
    int imageType = 1;
    
    String saveFileName;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        StrictMode.enableDefaults();
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_camera);

        //인수 입력받기
        imageType = getIntent().getIntExtra("ImageType", 1);
        
        //플래시모드 설정
        flashMode = pref.getFlashMode();
        
        //버튼 선언
        mVideoView = (SurfaceView)findViewById(R.id.preview);
        // Tapping the preview triggers a one-off autofocus. The result is ignored.
        mVideoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mCamera!=null){
                    mCamera.autoFocus(new Camera.AutoFocusCallback() {
                        @Override
                        public void onAutoFocus(boolean success, Camera camera) {
                        }
                    });
                }
            }
        });
        menuCase = (RelativeLayout)findViewById(R.id.previewcase);
        imageView = (ImageView)findViewById(R.id.preview_image);
        changeCam = (ImageView)findViewById(R.id.camera_change);
        takePhoto = (ImageView)findViewById(R.id.camera_menu_takephoto);
        timerTakePhoto = (ImageView)findViewById(R.id.camera_menu_delaytakephoto);
        closeProgram = (ImageView)findViewById(R.id.camera_menu_close);
        sendImage = (Button)findViewById(R.id.preview_save);
        readyPhoto = (Button)findViewById(R.id.preview_close);
        changeFlashMode = (ImageView)findViewById(R.id.camera_control_flash);
        zoomText = (TextView)findViewById(R.id.camera_control_zoom);
        
        //Listener 달기
        changeCam.setOnClickListener(this);
        takePhoto.setOnClickListener(this);
        timerTakePhoto.setOnClickListener(this);
        closeProgram.setOnClickListener(this);
        sendImage.setOnClickListener(this);
        readyPhoto.setOnClickListener(this);
        changeFlashMode.setOnClickListener(this);
        zoomText.setOnClickListener(this);
        
        holder = mVideoView.getHolder();
    }

    public void changeCamera(){
        try
        {
            // The open camera is released first, because another lens cannot be opened while this
            // one is still held.
            if(mCamera != null)
            {
                mCamera.stopPreview();
                mCamera.release();
                mCamera = null;
            }
            if(isFrontCam) {
                mCamera = Camera.open(Camera.CameraInfo.CAMERA_FACING_BACK);
                isFrontCam = false;
                zoomText.setClickable(true);
                // Setting zoomType to 1 before changeZoom makes it take the reset branch, so the
                // back lens always starts at zoom 0 with the label "x1.0".
                zoomType = 1;
                changeZoom();
            } else {
                mCamera = Camera.open(Camera.CameraInfo.CAMERA_FACING_FRONT);
                isFrontCam = true;
                zoomText.setText("x1.0");
                // Zoom is disabled on the front lens.
                zoomText.setClickable(false);
            }
            // The new camera must be attached to the existing surface and have rotation and flash
            // reapplied, because those settings belong to the released camera.
            mCamera.setPreviewDisplay(holder);
            setCameraRotation();
            setFlashMode();
            mCamera.startPreview();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
    }
    
    DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Used as the OK action of the upload-success dialog so that confirming it ends the
            // screen with result 0.
            closeActivity(0);
        }
    };
    // A returnValue of 0 maps to RESULT_OK and anything else to RESULT_CANCELED. The value is also
    // stored as the "return" extra on the launching intent, which is sent back as the result data.
    public void closeActivity(int returnValue) {
        isReady = false;
        mCamera.release();
        if(imageData != null) {
            imageData = null;
            System.gc();
        }
        Intent intent = getIntent();
        intent.putExtra("return", returnValue);
        if( returnValue == 0) {
            setResult(Activity.RESULT_OK, intent);
        } else {
            setResult(Activity.RESULT_CANCELED, intent);
        }
        finish();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if( id == R.id.camera_menu_close ) {
            closeActivity(0);
        } else if( id == R.id.camera_menu_delaytakephoto ) {
            delayTakePhoto();
        } else if( id == R.id.camera_menu_takephoto ) {
            takePhoto();
        } else if( id == R.id.camera_control_zoom ) {
            changeZoom();
        } else if( id == R.id.camera_control_flash ) {
            changeFlashMode();
        } else if( id == R.id.camera_change ) {
            changeCamera();
        } else if( id == R.id.preview_save ) {
            saveImage();
        } else if( id == R.id.preview_close ) {
            readyCamera();
        }
    }

    public void readyCamera() {
        menuCase.setVisibility(View.GONE);
        // Taking a picture stops the preview, so dismissing the review overlay must restart it
        // while the camera is still open.
        if(isReady) {
            mCamera.startPreview();
        }
    }
    public void saveImage() {
        // The file is always written locally first. The upload then reuses imageData and the
        // saveFileName produced here.
        if(!saveLocalFile()) {
            showPopWindow("이미지 저장을 실패하였습니다.");
            return;
        }
        if(imageType == 2) {
            hSendImage.post(rSendImage);
        } else {
            closeActivity(0);
        }
    }
    public void changeZoom() {
        if(!isFrontCam) {
            // Zoom ratios are in hundredths, with 100 meaning 1x. The loop walks from the largest
            // ratio down to the first one at or below 200. For example, with [100, 150, 200, 250]
            // it stops at i = 2 with ratio 200.
            Camera.Parameters parameters = mCamera.getParameters();
            int zoomRatio = 100;
            
            List<Integer> zoomList = parameters.getZoomRatios();
            int i = zoomList.size()-1;
            for(; i>=0; i--) {
                zoomRatio = zoomList.get(i);
                if(zoomRatio <= 200) {
                    break;
                }
            }
            
            // Toggle: from unzoomed it applies index i; otherwise it returns to index 0 (ratio
            // 100).
            if(zoomType == 0) {
                parameters.setZoom(i);
                zoomType = i;
            } else {
                parameters.setZoom(0);
                zoomType = 0;
                zoomRatio = 100;
            }
            mCamera.setParameters(parameters);
            // Two integer steps build the label. 200/10 = 20 gives "x2.0", while 193/10 = 19 gives
            // "x1.9", so the hundredths digit is dropped.
            zoomRatio = zoomRatio/10;
            zoomText.setText("x"+(zoomRatio/10.0f));
        }
    }
    // 0: auto, 1: on, 2: off
    public void changeFlashMode() {
        // Cycles auto, on, off, auto. The choice is saved in preferences so the next session
        // starts with it.
        switch(flashMode) {
        case GlobalData.CAMERA_FLASH_AUTO:
            flashMode = GlobalData.CAMERA_FLASH_ON;
            break;
        case GlobalData.CAMERA_FLASH_ON:
            flashMode = GlobalData.CAMERA_FLASH_OFF;
            break;
        case GlobalData.CAMERA_FLASH_OFF:
            flashMode = GlobalData.CAMERA_FLASH_AUTO;
            break;
        }
        pref.setFlashMode(flashMode);
        setFlashMode();
    }
    public void setFlashMode() {
        Camera.Parameters parameters = mCamera.getParameters();
        //플래시가 없는 카메라(전면 등)에는 지원하지 않는 모드를 설정하지 않는다.
        List<String> supportedFlashModes = parameters.getSupportedFlashModes();
        // The icon always follows flashMode, even when the camera cannot apply the mode.
        switch(flashMode) {
        case GlobalData.CAMERA_FLASH_AUTO:
            parameters.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
            changeFlashMode.setImageResource(R.drawable.camera_flashauto_icon);
            break;
        case GlobalData.CAMERA_FLASH_ON:
            parameters.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
            changeFlashMode.setImageResource(R.drawable.camera_flash_icon);
            break;
        case GlobalData.CAMERA_FLASH_OFF:
            parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            changeFlashMode.setImageResource(R.drawable.camera_disuseflash_icon);
            break;
        }
        // Parameters are pushed only if the camera lists the chosen mode. A null list, as on a
        // lens without flash, leaves the camera unchanged.
        if(supportedFlashModes != null && supportedFlashModes.contains(parameters.getFlashMode()))
            mCamera.setParameters(parameters);
    }
    public void delayTakePhoto() {
        delayTime = 5;
        // Removing the pending tick first makes a repeated timer press restart the countdown
        // instead of running two in parallel.
        hTakePhoto.removeCallbacks(rTakeTimeShow);
        hTakePhoto.post(rTakeTimeShow);
    }
    Handler hTakePhoto = new Handler();
    Runnable rTakePhoto = new Runnable() {
        @Override
        public void run() {
            //멈춘 사이 카메라가 해제되었으면 찍지 않는다.
            if(isReady)
                takePhoto();
        }
    };
    Runnable rTakeTimeShow = new Runnable() {
        @Override
        public void run() {
            // Ticks once per second, showing 5, 4, 3, 2, 1. At 0 it posts the shot and shows "0",
            // so the picture is taken about five seconds after the press.
            if(delayTime > 0) {
                showWarning(""+delayTime, 1000);
                delayTime--;
                hTakePhoto.postDelayed(rTakeTimeShow, 1000);
            } else {
                hTakePhoto.post(rTakePhoto);
                showWarning(""+delayTime, 1000);
            }
        }
    };
    public void takePhoto() {
        mCamera.takePicture(null, null, myPictureCallback_JPG);
    }

    Camera.PictureCallback myPictureCallback_JPG = new Camera.PictureCallback() {
        public void onPictureTaken(byte[] data, Camera camera) {
            // Frees the previous buffer before the new bitmap is decoded, to lower peak memory.
            if( imageData != null ) {
                imageData = null;
                System.gc();
            }
            Bitmap bm = BitmapFactory.decodeByteArray(data, 0, data.length);
            if(isFrontCam) {
                //전면카메라는 좌우가 뒤바뀐 사진이 찍히므로, 좌우를 뒤바꿔준다.
                //90회전 기본
                Matrix sideInversion = new Matrix();
                // Scale x by -1 mirrors horizontally, and the following 90° rotation matches the
                // back-camera path.
                sideInversion.setScale(-1, 1);
                sideInversion.postRotate(90);
                bm = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), sideInversion, false);
            } else {
                Matrix sideInversion = new Matrix();
                sideInversion.postRotate(90);
                bm = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), sideInversion, false);
            }

            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // Recompressed at JPEG quality 80. This rotated copy, not the raw sensor data, is what
            // gets saved and uploaded.
            bm.compress(Bitmap.CompressFormat.JPEG, 80, stream);
            imageData = stream.toByteArray();
            imageView.setImageBitmap(bm);
            // Shows the review overlay with save and retake buttons.
            menuCase.setVisibility(View.VISIBLE);
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // Reopens the lens that was active before the pause.
        mCamera = Camera.open(isFrontCam ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK);
        setCameraRotation();
        isReady = true;
        // Registers for surface events after the camera exists, because surfaceCreated and
        // surfaceChanged use mCamera.
        holder.addCallback(this);
    }
    @Override
    protected void onPause() {
        super.onPause();
        isReady = false;
        // The camera is released on every pause so other apps can use it, and onResume reopens it.
        mCamera.release();
        if(imageData != null) {
            imageData = null;
            System.gc();
        }
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch(keyCode){
        case KeyEvent.KEYCODE_BACK:
            // Back always finishes with RESULT_OK and the "return" extra set to 0.
            closeActivity(0);
            break;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try{
            mCamera.setPreviewDisplay(holder);
        }catch(Exception ioe){
        }
    }
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Camera.Parameters parameters = mCamera.getParameters();

        // Autofocus is set only if supported, so the tap-to-focus handler can work.
        if(parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_AUTO)){
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        }
        
        Camera.Size curSize = parameters.getPictureSize();
        Log.i("Images", "Curr Size x = " + curSize.width + " , y = " + curSize.height);
        
        boolean isSet=false;
        List<Camera.Size> psize = parameters.getSupportedPictureSizes();
        // Takes the first supported size whose width is strictly between 1270 and 1600, for
        // example 1280x720. If none matches, the last entry in the list is used.
        for(Camera.Size  size : psize){
            if(size.width > 1270 && size.width < 1600){
                parameters.setPictureSize(size.width, size.height);
                mCamera.setParameters(parameters);
                Log.i("Images", "Set Size x = " + size.width + " , y = " + size.height);
                isSet=true;
                break;
            }
        }
        
        if(!isSet){
            parameters.setPictureSize(psize.get(psize.size()-1).width, psize.get(psize.size()-1).height);
            mCamera.setParameters(parameters);
        }
        
        //플래시모드 설정
        setFlashMode();
        mCamera.startPreview();
    }
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        holder.removeCallback(this);
    }
    
    Handler hSendImage = new Handler();
    Runnable rSendImage = new Runnable() {
        @Override
        public void run() {
            sendMyPage();
        }
    };
    public void sendMyPage() {
        // Returns early with a toast when offline, or silently when no photo is held.
        if(!gf.isConnect(getApplicationContext())) {
            showNetWarning();
            return;
        }
        if(imageData == null) {
            return;
        }
        
        String idData = pref.getLoginIDData();
        String imageUploadURL = "http://images.example";
        String appurl = gf.getAppUrl(this);
        if(appurl != null)
            imageUploadURL = appurl;
        imageUploadURL += "/app/app_img_upproc.php?user_id="+Uri.encode(idData);
        HttpURLConnection con;
        URL url;
        String[] ss;
        try {
            url = new URL(imageUploadURL);
            // The boundary is the current time in milliseconds. It is used in the header and to
            // delimit the single file part named upload_file.
            String boundary = Long.toString(System.currentTimeMillis());
            con = (HttpURLConnection) url.openConnection();
            con.setRequestMethod("POST");
            con.setRequestProperty("Connection", "Keep-Alive");
            con.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            con.setDoOutput(true);
    
            DataOutputStream wr = new DataOutputStream(con.getOutputStream());
            wr.flush();
            wr.writeBytes("\r\n--"+boundary+"\r\n"); 
            wr.writeBytes("Content-Disposition: form-data; name=\"upload_file\"; filename=\""+saveFileName+"\"\r\n"); 
            wr.writeBytes("Content-Type: application/octet-stream" + "\r\n\r\n"); 
            // The raw JPEG bytes go straight into the part body. The closing boundary has the
            // trailing "--" that ends the multipart body.
            wr.write(imageData, 0, imageData.length);
            wr.writeBytes("\r\n--"+boundary+"--\r\n"); 
            wr.flush(); 
            wr.close();
            
            switch(con.getResponseCode()) {
            case HttpURLConnection.HTTP_OK:
                InputStream is = con.getInputStream();
                BufferedReader br = new BufferedReader(new InputStreamReader(is));
                // Only the first read of at most 512 characters is examined, and the text is split
                // on "<br". An empty response returns without any message.
                char[] buff = new char[512];
                int len = br.read(buff);
                br.close();
                if(len > 0) {
                    String st = new String(buff, 0, len);
                    ss = st.split("<br");
                } else {
                    return;
                }
                break;
            default:
                // Any HTTP status other than 200 shows the generic failure dialog.
                showPopWindow(getString(R.string.string_fail_send_image));
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
            showPopWindow(getString(R.string.string_fail_send_image));
            return;
        }
        
        try {
            // The first token must be an integer status. 0 shows success and closes the screen on
            // OK, and 1 shows a retry hint. Other integers show nothing, and a non-numeric token
            // shows the generic failure.
            switch(Integer.parseInt(ss[0])) {
            case 0://전송성공
                showPopWindow(
                    "이미지 전송을 성공하였습니다."
                    , okListener
                );
                break;
            case 1://전송실패
                showPopWindow(
                    "이미지 전송을 실패하였습니다.\n네트워크를 확인후 다시 시도하여 주십시오."
                );
                break;
            }
        } catch(Exception e) {
            showPopWindow(getString(R.string.string_fail_send_image));
        }
    }
    
    public boolean saveLocalFile() {
        FileOutputStream fos = null;
        boolean saved = false;
        // A millisecond timestamp name, so each save creates a new file. It must be set before
        // getLocalFilePath, which appends it.
        saveFileName = System.currentTimeMillis()+".jpg";
        String localFullPath = getLocalFilePath();
        
        //파일 저장하기
        try {
            fos = new FileOutputStream(localFullPath);
            fos.write(imageData, 0, imageData.length);
            fos.close();
            saved = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        if(fos!=null)
        {
            try {
                fos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        
        // Only a successful write is handed to the media scanner.
        if(!saved)
            return false;
        //해당 이미지를 갤러리에 등록하기
        startFileMediaScan(localFullPath);
        return true;
    }
    
    public String getLocalFilePath() {
        // Files go to the "PhoDoSee" folder under the external storage root. The folder is created
        // on first use.
        String localPath = Environment.getExternalStorageDirectory().getAbsolutePath();
        localPath += "/PhoDoSee/";
        File file = new File(localPath);
        if(!file.exists())
            file.mkdirs();
        return localPath+saveFileName;
    }

    public void startFileMediaScan(String path) {
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        Uri contenturi = Uri.parse("file://" + path);
        mediaScanIntent.setData(contenturi);
        sendBroadcast(mediaScanIntent);
    }
    
    
    public void setCameraRotation() {
        Camera.Parameters parameters = mCamera.getParameters();
        // setRotation tags the captured JPEG's orientation, while setDisplayOrientation turns the
        // on-screen preview to portrait.
        parameters.setRotation(90);
        mCamera.setParameters(parameters);
        mCamera.setDisplayOrientation(90);
    }
}
