/*
 * Builds storage keys, signs upload and download tokens, and sends files to Qiniu buckets through
 * one shared UploadManager. initKyes must run first, because it fills the static bucket names,
 * base URLs and key pair that every token and URL method reads. Each image upload sends two
 * objects: the original file bytes and a downscaled, recompressed copy. Both keys are built from a
 * bucket prefix, a timestamp, the caller's string and a random number, and are returned in a map.
 * Video and voice uploads pass the file path to the manager with a policy that requests
 * processing. The view methods append an expiry and a signed token to a base URL, and all of them
 * share one cached expiry.
 */
package com.priteno.core.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UploadManager;
import com.qiniu.android.storage.UploadOptions;
import com.qiniu.android.utils.UrlSafeBase64;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

public class QiniuUtils {

	public static String normalSpace = null;
	public static String thumbSpace = null;
	public static String videoSpace = null;
	public static String normalBaseUrl = null;
	public static String thumbBaseUrl = null;
	public static String videoBaseUrl = null;
	public static String QI_NIU_AK = null;
	public static String QI_NIU_SK = null;
	public static String talkPicPreviewBaseUrl = null;
	public static String talkPicPreviewSpace = null;
	public static String talkPicBaseUrl = null;
	public static String talkPicSpace = null;
	
	/**
	 * Writes static fields, so values set through any instance are seen by the singleton and by
	 * every other instance. Nothing is checked here, and a null left in a field becomes the text
	 * "null" in keys or URLs built from it later.
	 */
	public void initKyes(String ak,String sk,String thumbSpaceS,String normalSpaceS,String videoSpaceS,String thumbBaseUrlS,
			String normalBaseUrlS,String videoBaseUrlS,String talkPicPreviewBaseUrlS,
			String talkPicBaseUrlS,String talkPicPreviewSpaceS,String talkPicSpaceS){
		QI_NIU_AK = ak;
		QI_NIU_SK = sk;
		thumbSpace = thumbSpaceS;
		normalSpace = normalSpaceS;
		videoSpace = videoSpaceS;
		thumbBaseUrl = thumbBaseUrlS;
		normalBaseUrl = normalBaseUrlS;
		videoBaseUrl = videoBaseUrlS;
		
		talkPicPreviewSpace = talkPicPreviewSpaceS;
		talkPicSpace = talkPicSpaceS;
		talkPicPreviewBaseUrl= talkPicPreviewBaseUrlS;
		talkPicBaseUrl= talkPicBaseUrlS;
		
	}
	
	
	private static QiniuUtils instance = null;
		 private static final String ENCODING = "UTF-8";  
		 private static final String MAC_NAME = "HmacSHA1";  
		 /**
		  * Created when the class loads and shared by every upload method, so all uploads go
		  * through the same manager.
		  */
		 public static UploadManager uploadManager = new UploadManager();
		//下载连接链接过期时间	 
		 private static long oldDownloadToke = 0;
		 
		/*单例模式写入*/
		public static QiniuUtils getInstance() {
			if (instance == null) {
				instance = new QiniuUtils();
			}
			return instance;
		}
		
		/**
		 * 
		 * @Description 普通请经图片上传
		 * @param mContext
		 * @param file
		 * @param randomStr
		 * @param handler
		 * @param opt
		 */
	    public Map uploadImage(Context mContext, String file, String randomStr, UpCompletionHandler handler, UploadOptions opt) {
	    	//上传Jpg
	    	String normalRandomStr = String.valueOf((int)(Math.random()*10000000));
			// The key is the bucket prefix, "/", a 14-digit local timestamp, randomStr, "_", a
			// random integer from 0 to 9999999, then ".jpg". For example, randomStr "u7" with
			// random 42 gives normalSpace/<timestamp>u7_42.jpg.
			SimpleDateFormat normalSd = new SimpleDateFormat("yyyyMMddHHmmss");//可以方便地修改日期格式
			String normalDateStr = normalSd.format(new Date());
    	    String nomralFilename = normalSpace+"/"+normalDateStr+randomStr+"_"+normalRandomStr+".jpg";
    	    // The original goes up as raw file bytes, without decoding or recompression.
    	    byte[] originalByteArray = EncryptUtil.imageToBytes(file);
    	    // Both uploads in this method get the same handler and options, so the handler
    	    // receives one completion for each of the two keys.
    	    getInstance().uploadFile(originalByteArray,nomralFilename,normalSpace,handler,opt);
    		//上传Thumb
	    	String thumbRandomStr = String.valueOf((int)(Math.random()*10000000));
			// The thumbnail key is formatted separately, so its timestamp can differ from the
			// original's by a second, and its random part is independent.
			SimpleDateFormat sd = new SimpleDateFormat("yyyyMMddHHmmss");//可以方便地修改日期格式
			String dateStr = sd.format(new Date());
			String thumbFilename = thumbSpace+"/"+dateStr+randomStr+"_"+thumbRandomStr+".jpg";
    		BitmapFactory.Options opts=new BitmapFactory.Options();
    	    // The bounds-only decode fills outWidth and outHeight without allocating pixels, and
    	    // the sample-size calculation needs those values.
    	    opts.inJustDecodeBounds = true; 
    	    BitmapFactory.decodeFile(file,opts);
    	    opts.inSampleSize = StorageManager.computeSampleSize(opts, -1, 1000*1000);
    	    // The flag must be cleared after inSampleSize is set, or the next decode returns no
    	    // bitmap.
    	    opts.inJustDecodeBounds = false; 
    	    Bitmap thumb =  BitmapFactory.decodeFile(file,opts);
    	    thumb = StorageManager.zoomImg(thumb, 200, 200);
    	    byte[] thumbByteArray = StorageManager.compressBitmap(thumb, 22f, 100);
    	    getInstance().uploadFile(thumbByteArray,thumbFilename,thumbSpace,handler,opt);
    	    // Callers must read the map with the exact keys "nomralFilename" and "thumbFilename",
    	    // as spelled here.
    	    HashMap urlMap = new HashMap();
    	    urlMap.put("nomralFilename", nomralFilename);
    	    urlMap.put("thumbFilename", thumbFilename);
    	    return urlMap;
	    }
   
	    /**
		 * 
		 * @Description 聊天图片上传
		 * @param mContext
		 * @param file
		 * @param randomStr
		 * @param handler
		 * @param opt
		 */
	    public Map uploadSourceSizeImage(Context mContext, String file, String randomStr, UpCompletionHandler handler, UploadOptions opt) {
	    	//上传Jpg
	    	String normalRandomStr = String.valueOf((int)(Math.random()*10000000));
			SimpleDateFormat normalSd = new SimpleDateFormat("yyyyMMddHHmmss");//可以方便地修改日期格式
			String normalDateStr = normalSd.format(new Date());
    	    // Chat images use the talkPic buckets instead of normalSpace and thumbSpace, but
    	    // otherwise follow the same two-object scheme as uploadImage.
    	    String nomralFilename = talkPicSpace+"/"+normalDateStr+randomStr+"_"+normalRandomStr+".jpg";
    	    byte[] originalByteArray = EncryptUtil.imageToBytes(file);
    	    getInstance().uploadFile(originalByteArray,nomralFilename,talkPicSpace,handler,opt);
    	    
    	    

    		//上传Thumb
	    	String thumbRandomStr = String.valueOf((int)(Math.random()*10000000));
			SimpleDateFormat sd = new SimpleDateFormat("yyyyMMddHHmmss");//可以方便地修改日期格式
			String dateStr = sd.format(new Date());
			String thumbFilename = talkPicPreviewSpace+"/"+dateStr+randomStr+"_"+thumbRandomStr+".jpg";
    		BitmapFactory.Options opts=new BitmapFactory.Options();
    	    opts.inJustDecodeBounds = true; 
    	    BitmapFactory.decodeFile(file,opts);
    	    // The 240 by 240 target decides how strongly the preview is subsampled while decoding.
    	    int scale = computeScale(opts,240,240);
    	    opts.inSampleSize = scale;
    	    opts.inJustDecodeBounds = false; 
    	    BitmapFactory.decodeFile(file,opts);
    	    Bitmap thumb =  BitmapFactory.decodeFile(file,opts);
    	    // After a sampled decode, outWidth and outHeight hold the decoded (subsampled) size,
    	    // so zoomImg receives those dimensions rather than a fixed box as in uploadImage.
    	    int previewW = opts.outWidth;
    	    int previewH = opts.outHeight;

    	    thumb = StorageManager.zoomImg(thumb, previewW, previewH);
    	    Log.e("test3333", "Bitmap Height == "+previewH);
    	    byte[] thumbByteArray = StorageManager.compressBitmap(thumb, 35f, 100);
    	    getInstance().uploadFile(thumbByteArray,thumbFilename,talkPicPreviewSpace,handler,opt);
    	    HashMap urlMap = new HashMap();
    	    urlMap.put("nomralFilename", nomralFilename);
    	    urlMap.put("thumbFilename", thumbFilename);
    	    return urlMap;
	    }
	    
	    
	    /**
	     * Returns the smaller of the rounded width and height ratios, or 1 when a target is zero
	     * or the image already fits. With the 240 by 240 call, a 1000x600 image gives
	     * round(4.17)=4 and round(2.5)=3, so the result is 3. A 250x100 image gives round(0.42)=0,
	     * and BitmapFactory treats any value below 1 as 1.
	     */
	    private int computeScale(BitmapFactory.Options options, int viewWidth,
				int viewHeight) {
			int inSampleSize = 1;
			if (viewWidth == 0 || viewHeight == 0) {
				return inSampleSize;
			}
			int bitmapWidth = options.outWidth;
			int bitmapHeight = options.outHeight;
			if(bitmapWidth>viewWidth||bitmapHeight>viewWidth){
				int widthScale = Math.round((float) bitmapWidth / (float) viewWidth);
				int heightScale = Math.round((float) bitmapHeight
						/ (float) viewWidth);
				if (widthScale < heightScale) {
					inSampleSize = widthScale;
				} else {
					inSampleSize = heightScale;
				}
			}
			return inSampleSize;
		}
	  
	    
	/**
	 * 
	 * @Description 视频发布
	 * @param filePath
	 * @param randomStr
	 * @param handler
	 * @param opt
	 */
	public void uploadVideo(String filePath, String randomStr, UpCompletionHandler handler,UploadOptions opt) {
		/*文件命名*/
    	SimpleDateFormat normalSd = new SimpleDateFormat("yyyyMMddHHmmss");//可以方便地修改日期格式
		// The video key follows the same timestamp, caller string and random number pattern,
		// ending in ".mp4".
		String normalDateStr = normalSd.format(new Date());
    	String normalRandomStr = String.valueOf((int)(Math.random()*10000000));
	    String filename = videoSpace+"/"+normalDateStr+randomStr+"_"+normalRandomStr+".mp4";
	    // The key without its bucket prefix is passed along so the token can name the captured
	    // frames after it. The token is valid for 3600 seconds.
	    String token = getVideoUploadToken(3600,videoSpace, normalDateStr+randomStr+"_"+normalRandomStr);
	    // The manager reads the file from the path itself, so no bytes are loaded here.
	    uploadManager.put(filePath, filename, token,	
			      handler,
			      opt);
	}
	
	
	/**
	 * Stores the recording under normalSpace with an ".amr" key, and the token's policy asks for
	 * an mp3 conversion.
	 */
	public void uploadVoice(String filePath, String randomStr, UpCompletionHandler handler,UploadOptions opt) {
		/*文件命名*/
    	SimpleDateFormat normalSd = new SimpleDateFormat("yyyyMMddHHmmss");//可以方便地修改日期格式
		String normalDateStr = normalSd.format(new Date());
    	String normalRandomStr = String.valueOf((int)(Math.random()*10000000));
	    String filename = normalSpace+"/"+normalDateStr+randomStr+"_"+normalRandomStr+".amr";
	    String token = getVoiceUploadToken(3600,videoSpace, normalDateStr+randomStr+"_"+normalRandomStr);
	    uploadManager.put(filePath, filename, token,	
			      handler,
			      opt);
	}

	/**
	 * Signs a one-hour token scoped to the bucket, then hands the bytes and key to the shared
	 * manager. The outcome arrives through the handler, not through a return value.
	 */
	public void uploadFile(byte[] data, String filename,String bucket, UpCompletionHandler handler,UploadOptions opt) {
	    String token = getUploadToken(3600,bucket);
	    uploadManager.put(data, filename, token,	
			      handler,
			      opt);
	}

	
	
	
	
	/*头像略缩图*/
	public String viewPreviewPic(String fileName){
		 	long nowDownloadToke = 0;
		 	String downLoadUrl = thumbBaseUrl+fileName; 
		 	// Keeps the cached expiry while it is still in the future; otherwise a new one is set
		 	// an hour from now. For example, a cached 1000 with a current time of 900 keeps 1000,
		 	// while a current time of 1000 gives 4600. While the expiry is reused, the same file
		 	// yields the same signed URL.
		 	if(oldDownloadToke != 0){
		 		if(oldDownloadToke - System.currentTimeMillis()/1000>0){
		 			nowDownloadToke = oldDownloadToke;
		 		}else{
		 			nowDownloadToke = 3600 + (System.currentTimeMillis()/1000);
		 		}
		 	}else{
		 		nowDownloadToke = 3600 + (System.currentTimeMillis()/1000);
		 	}
		 	// This static field is shared with viewPic, viewCapturePic, viewNormalPic and
		 	// getFullVideoUrl. A URL issued just before the cached expiry may therefore have only
		 	// seconds left.
		 	oldDownloadToke = nowDownloadToke;
		 	String token = getDownloadtoken(downLoadUrl, nowDownloadToke);
		 	// The query must match the exact string signed in getDownloadtoken, or the signature
		 	// will not fit the request.
		 	return downLoadUrl+"?e="+nowDownloadToke+"&token="+token;
	}
	
	//私密聊天图片连接
	public String viewPic(String baseUrl,String fileName){
	 	long nowDownloadToke = 0;
	 	// The caller chooses the base URL, so this method works for any bucket whose base is
	 	// passed in.
	 	String downLoadUrl = baseUrl+fileName; 
	 	if(oldDownloadToke != 0){
	 		if(oldDownloadToke - System.currentTimeMillis()/1000>0){
	 			nowDownloadToke = oldDownloadToke;
	 		}else{
	 			nowDownloadToke = 3600 + (System.currentTimeMillis()/1000);
	 		}
	 	}else{
	 		nowDownloadToke = 3600 + (System.currentTimeMillis()/1000);
	 	}
	 	oldDownloadToke = nowDownloadToke;
	 	String token = getDownloadtoken(downLoadUrl, nowDownloadToke);
	 	return downLoadUrl+"?e="+nowDownloadToke+"&token="+token;
}
	
	
	/*视频缩略图*/
	public String viewCapturePic(String fileName){
		 	long nowDownloadToke = 0;
		 	// Uses the same expiry scheme as the other view methods, with videoBaseUrl as the
		 	// base.
		 	String downLoadUrl = videoBaseUrl+fileName; 
		 	if(oldDownloadToke != 0){
		 		if(oldDownloadToke - System.currentTimeMillis()/1000>0){
		 			nowDownloadToke = oldDownloadToke;
		 		}else{
		 			nowDownloadToke = 3600 + (System.currentTimeMillis()/1000);
		 		}
		 	}else{
		 		nowDownloadToke = 3600 + (System.currentTimeMillis()/1000);
		 	}
		 	oldDownloadToke = nowDownloadToke;
		 	String token = getDownloadtoken(downLoadUrl, nowDownloadToke);
		 	return downLoadUrl+"?e="+nowDownloadToke+"&token="+token;
	}
	
	
	/**
	 * Signs a link under normalBaseUrl using the shared expiry cache described above.
	 */
	public String viewNormalPic(String fileName){
	 	long nowDownloadToke = 0;
	 	String downLoadUrl = normalBaseUrl+fileName; 
	 	if(oldDownloadToke != 0){
	 		if(oldDownloadToke - System.currentTimeMillis()/1000>0){
	 			nowDownloadToke = oldDownloadToke;
	 		}else{
	 			nowDownloadToke = 3600 + (System.currentTimeMillis()/1000);
	 		}
	 	}else{
	 		nowDownloadToke = 3600 + (System.currentTimeMillis()/1000);
	 	}
	 	oldDownloadToke = nowDownloadToke;
	 	String token = getDownloadtoken(downLoadUrl, nowDownloadToke);
	 	return downLoadUrl+"?e="+nowDownloadToke+"&token="+token;
	}

	
	 /**
	  * fileName here is the full URL. The method signs "<url>?e=<deadline>" with HMAC-SHA1 under
	  * the secret key and returns "AK:" plus the URL-safe Base64 signature. If signing throws, it
	  * returns null.
	  */
	 private String getDownloadtoken(String fileName, long deadline) {  
		  	String downloadToken = null;
	        StringBuffer url = new StringBuffer().append(fileName);  
	   
	        url.append("?").append("e=").append(deadline);  
	        try {  
	            byte[] sign = hMacSHA1Encrypt(url.toString(), QI_NIU_SK);  
	            String encodedSign = UrlSafeBase64.encodeToString(sign);  
	            downloadToken =  QI_NIU_AK +":"+ encodedSign;
	        } catch (Exception e) {  
	            e.printStackTrace();  
	        }  
	        return downloadToken;
	    }  
   
	private String getVideoUploadToken(long usefulTime,String bucket,String filename){
	 	JSONObject json = new JSONObject();  
	 	long deadline = System.currentTimeMillis()/1000 + usefulTime;
	 	String uploadToken = null;
	   
	 	try {  
	 		 
	 		// Names the captured frames in the video bucket with a $(count) placeholder. The name
	 		// is URL-safe Base64 encoded so it fits as one path segment of the ops string.
	 		String capturePicName = videoSpace+"/"+filename+"-$(count).jpg";
	 		String encodeCapturePicName = UrlSafeBase64.encodeToString(capturePicName);
	 		/**
	 		 * 参数说明：
				avthumb 表示是音视频文件转换处理。
				m3u8表示视频转换后文件格式为m3u8格式
				segtime分段大小，时间单位为秒
				vb:视频的比特率上限。
				vsample/jpg 截取jpg格式的视频帧。
				/ss/0表示开始时间是0
	 		 */
	 		
	 		
	 		json.put("deadline", deadline); 
	        json.put("scope", bucket);  
	        // The ";" separates two processing operations requested in one policy: the segmented
	        // conversion and the frame capture.
	        json.put("persistentOps","avthumb/m3u8/segtime/15/vb/440k;"+"vsample/jpg/ss/0/t/2/s/480x360/pattern/"+encodeCapturePicName);
	        String encodedPutPolicy = UrlSafeBase64.encodeToString(  
	                json.toString().getBytes());   
	   
	        byte[] sign = hMacSHA1Encrypt(encodedPutPolicy, QI_NIU_SK);  
	        String encodedSign = UrlSafeBase64.encodeToString(sign);  
	        // The upload token has three parts joined by colons: access key, signature of the
	        // encoded policy, and the encoded policy itself. The signature covers the encoded
	        // form, not the raw JSON.
	        uploadToken = QI_NIU_AK + ":" + encodedSign+ ":" + encodedPutPolicy;  
	    } catch (JSONException e) { 
	        e.printStackTrace();  
	    }catch (Exception e) {  
            e.printStackTrace();  
        }  
	    return uploadToken;
	}
	
	
	
	
	
	
	/**
	 * Builds a signed link under videoBaseUrl using the shared expiry cache described above.
	 */
	public String getFullVideoUrl(String videoUrl){
		 	long nowDownloadToke = 0;
		 	String downLoadUrl = videoBaseUrl+videoUrl; 
		 	if(oldDownloadToke != 0){
		 		if(oldDownloadToke - System.currentTimeMillis()/1000>0){
		 			nowDownloadToke = oldDownloadToke;
		 		}else{
		 			nowDownloadToke = 3600 + (System.currentTimeMillis()/1000);
		 		}
		 	}else{
		 		nowDownloadToke = 3600 + (System.currentTimeMillis()/1000);
		 	}
		 	oldDownloadToke = nowDownloadToke;
		 	String token = getDownloadtoken(downLoadUrl, nowDownloadToke);
		 	return downLoadUrl+"?e="+nowDownloadToke+"&token="+token;
	}

	/**
	 * Builds the same kind of token as getVideoUploadToken, but with one fixed operation that
	 * converts the audio to mp3 at 64k.
	 */
	private String getVoiceUploadToken(long usefulTime,String bucket,String filename){
	 	JSONObject json = new JSONObject();  
	 	long deadline = System.currentTimeMillis()/1000 + usefulTime;
	 	String uploadToken = null;
	   
	 	try {  
	 		json.put("deadline", deadline); 
	        json.put("scope", bucket);  
	        json.put("persistentOps","avthumb/mp3/ab/64k/aq/6");
	        String encodedPutPolicy = UrlSafeBase64.encodeToString(  
	                json.toString().getBytes());   
	   
	        byte[] sign = hMacSHA1Encrypt(encodedPutPolicy, QI_NIU_SK);  
	        String encodedSign = UrlSafeBase64.encodeToString(sign);  
	        uploadToken = QI_NIU_AK + ":" + encodedSign+ ":" + encodedPutPolicy;  
	    } catch (JSONException e) { 
	        e.printStackTrace();  
	    }catch (Exception e) {  
            e.printStackTrace();  
        }  
	    return uploadToken;
	}
	
	

	/**
	 * Builds a plain policy with only a deadline and a bucket scope, and no processing. On any
	 * exception it returns null, and uploadFile passes that null on.
	 */
	private String getUploadToken(long usefulTime,String bucket){
	 	JSONObject json = new JSONObject();  
	 	long deadline = System.currentTimeMillis()/1000 + usefulTime;
	 	String uploadToken = null;
	   
	 	try {  
	        json.put("deadline", deadline); 
	        json.put("scope", bucket);  
	   
	        String encodedPutPolicy = UrlSafeBase64.encodeToString(  
	                json.toString().getBytes());   
	   
	        byte[] sign = hMacSHA1Encrypt(encodedPutPolicy, QI_NIU_SK);  
	        String encodedSign = UrlSafeBase64.encodeToString(sign);  
	        uploadToken = QI_NIU_AK + ":" + encodedSign+ ":" + encodedPutPolicy;  
	    } catch (JSONException e) { 
	        e.printStackTrace();  
	    }catch (Exception e) {  
            e.printStackTrace();  
        }  
	    return uploadToken;
	}
	  
	/**
	 * Encodes both key and text as UTF-8 and returns the raw 20-byte HMAC-SHA1 digest. If
	 * QI_NIU_SK is still null, getBytes throws a NullPointerException, which the token builders
	 * catch and turn into a null token.
	 */
	private static byte[]  hMacSHA1Encrypt (String encryptText, String encryptKey)  throws Exception  {  
	        byte[] data = encryptKey.getBytes(ENCODING);  
	        SecretKey secretKey = new SecretKeySpec(data, MAC_NAME);  
	        Mac mac = Mac.getInstance(MAC_NAME);  
	        mac.init(secretKey);  
	   
	        byte[] text = encryptText.getBytes(ENCODING);  
	   
	        return mac.doFinal(text);  
	}  
	 
	    

	
	
}
