/*
 * Lets a page pick an image from the camera or the gallery, resolve it to a local file, show a
 * preview, and upload it in two network steps. First a token is fetched from the API, then the
 * file is posted as multipart form data with that token. Results reach the subclass through
 * setPreview, through onUploadSuccess with the returned key, or through onUploadFail. The progress
 * dialog opens when the upload starts, and every end path closes it, either through uploadFailed
 * or in the success branch.
 */
package jy.DangMaLa;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import jy.DangMaLa.model.Command;
import jy.DangMaLa.utils.NetworkRequest;
import jy.DangMaLa.utils.Utils;

/**
 * 需要选图并上传图片的页面：拍照或从相册选图，预览后上传
 */
public abstract class ImageUploadActivity extends BaseActivity {

    /**
     * The request codes let onActivityResult tell which picker returned.
     */
    private static final int REQUEST_CODE_CAMERA = 0x1101;
    private static final int REQUEST_CODE_GALLERY = 0x1102;
    private static final String UPLOAD_URL = "http://upload.example/";

    /**
     * Set before the camera starts and read when it returns; the camera writes the photo into this
     * file.
     */
    private File mCameraFile;

    /** 选好图片后显示预览 */
    protected abstract void setPreview(String filePath);

    /** 上传成功，key 为图片在服务器上的名字 */
    protected abstract void onUploadSuccess(String key);

    protected abstract void onUploadFail();

    /**
     * 弹出拍照 / 相册 / 取消
     */
    public void pickImage() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        View view = LayoutInflater.from(this).inflate(R.layout.popup_dialog_layout, null);
        dialog.setContentView(view);
        Window window = dialog.getWindow();
        window.setGravity(Gravity.BOTTOM);
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        view.findViewById(R.id.btn_camera).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                takePhoto();
            }
        });
        view.findViewById(R.id.btn_gallery).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                startActivityForResult(intent, REQUEST_CODE_GALLERY);
            }
        });
        view.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    private void takePhoto() {
        // Falls back to the internal cache when external storage is unavailable.
        File dir = getExternalCacheDir() != null ? getExternalCacheDir() : getCacheDir();
        mCameraFile = new File(dir, "camera_" + System.currentTimeMillis() + ".jpg");
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // With EXTRA_OUTPUT the photo goes into mCameraFile, so the camera case does not need the
        // result intent.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mCameraFile));
        startActivityForResult(intent, REQUEST_CODE_CAMERA);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick returns quietly, without calling onUploadFail.
        if (resultCode != RESULT_OK) {
            return;
        }
        String filePath = null;
        if (requestCode == REQUEST_CODE_CAMERA && mCameraFile != null) {
            filePath = mCameraFile.getAbsolutePath();
        } else if (requestCode == REQUEST_CODE_GALLERY && data != null && data.getData() != null) {
            filePath = getFilePath(data.getData());
        } else {
            return;
        }
        // Covers an unreadable gallery item and a camera that wrote no file; both report failure
        // before any network call.
        if (TextUtils.isEmpty(filePath) || !new File(filePath).exists()) {
            Utils.showToast(this, R.string.image_upload_not_invalid);
            onUploadFail();
            return;
        }
        setPreview(filePath);
        upload(filePath);
    }

    /** file:// 直接用路径；content:// 等复制到缓存文件（不必有读相册的权限） */
    private String getFilePath(Uri uri) {
        // A file Uri already names a path; other schemes are read through the content resolver.
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        // The timestamp keeps copies from separate picks apart; the file has no extension.
        File file = new File(getCacheDir(), "pick_" + System.currentTimeMillis());
        try {
            InputStream in = getContentResolver().openInputStream(uri);
            if (in == null) {
                return null;
            }
            OutputStream out = new FileOutputStream(file);
            out.write(Utils.readBytes(in));
            out.close();
        } catch (IOException | RuntimeException e) {
            return null;
        }
        return file.getAbsolutePath();
    }

    /**
     * 先取上传凭证，再上传图片
     */
    private void upload(final String filePath) {
        showProgress(getString(R.string.image_uploading));
        Map<String, String> params = new HashMap<String, String>();
        params.put("usertoken", Config.getUserToken(this));
        Command cmd = new Command("getQiniuToken", params);
        NetworkRequest.post("https://api.example/NewApi", Utils.getParams(cmd), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                String token = null;
                try {
                    // The token is used only when result[0] has code 0 and a non-empty data
                    // string; anything else, including bad JSON, becomes a failure.
                    JSONArray result = new JSONObject(response).getJSONArray("result");
                    JSONObject dataObj = result.getJSONObject(0);
                    if (dataObj.optInt("code", -1) == 0) {
                        token = dataObj.optString("data");
                    }
                } catch (JSONException e) {
                    token = null;
                }
                if (TextUtils.isEmpty(token)) {
                    uploadFailed();
                } else {
                    // filePath is final so this callback can pass it on to the second step.
                    uploadFile(token, filePath);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                uploadFailed();
            }
        });
    }

    private void uploadFile(String token, String filePath) {
        byte[] fileData;
        try {
            // The whole image is read into memory, because the request body is built from one byte
            // array.
            fileData = Utils.readBytes(new FileInputStream(filePath));
        } catch (IOException e) {
            uploadFailed();
            return;
        }
        // The request is built here and added straight to the shared queue rather than through
        // NetworkRequest.post, because it needs its own body and retry policy.
        UploadRequest request = new UploadRequest(UPLOAD_URL, token, new File(filePath).getName(), fileData,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        String key = null;
                        try {
                            // Success needs a non-empty key field in the reply; a reply without
                            // one is treated as a failure.
                            key = new JSONObject(response).optString("key");
                        } catch (JSONException e) {
                            key = null;
                        }
                        if (TextUtils.isEmpty(key)) {
                            uploadFailed();
                        } else {
                            hideProgress();
                            onUploadSuccess(key);
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        uploadFailed();
                    }
                });
        NetworkRequest.getRequestQueue().add(request);
    }

    /**
     * The single failure path: close the dialog, show a toast, then tell the subclass.
     */
    private void uploadFailed() {
        hideProgress();
        Utils.showToast(this, R.string.image_upload_not_invalid);
        onUploadFail();
    }

    /**
     * multipart/form-data 上传：字段 token 和 file
     */
    private static class UploadRequest extends Request<String> {
        /**
         * The timestamp makes the boundary unlikely to appear inside the image bytes.
         */
        private final String mBoundary = "----DangMaLaUpload" + System.currentTimeMillis();
        private final String mToken;
        private final String mFileName;
        private final byte[] mFileData;
        private final Response.Listener<String> mListener;

        UploadRequest(String url, String token, String fileName, byte[] fileData,
                      Response.Listener<String> listener, Response.ErrorListener errorListener) {
            super(Method.POST, url, errorListener);
            mToken = token;
            mFileName = fileName;
            mFileData = fileData;
            mListener = listener;
            setShouldCache(false);
            // A 30-second timeout, no retries and a backoff multiplier of 1, so a slow upload is
            // not sent twice.
            setRetryPolicy(new DefaultRetryPolicy(30000, 0, 1f));
        }

        @Override
        public String getBodyContentType() {
            return "multipart/form-data; boundary=" + mBoundary;
        }

        @Override
        public byte[] getBody() {
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                // The body has a token part, then a file part headed as image/jpeg, then the raw
                // bytes, then the closing boundary with its trailing dashes. For token t and file
                // a.jpg it begins with --boundary, then Content-Disposition name=token, a blank
                // line, and t.
                out.write(("--" + mBoundary + "\r\n"
                        + "Content-Disposition: form-data; name=\"token\"\r\n\r\n"
                        + mToken + "\r\n").getBytes("UTF-8"));
                out.write(("--" + mBoundary + "\r\n"
                        + "Content-Disposition: form-data; name=\"file\"; filename=\"" + mFileName + "\"\r\n"
                        + "Content-Type: image/jpeg\r\n\r\n").getBytes("UTF-8"));
                out.write(mFileData);
                out.write(("\r\n--" + mBoundary + "--\r\n").getBytes("UTF-8"));
                return out.toByteArray();
            } catch (IOException e) {
                return null;
            }
        }

        @Override
        protected Response<String> parseNetworkResponse(NetworkResponse response) {
            try {
                // Uses the charset from the response headers, or UTF-8 when none is given.
                String text = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
                return Response.success(text, HttpHeaderParser.parseCacheHeaders(response));
            } catch (IOException e) {
                return Response.error(new VolleyError(e));
            }
        }

        @Override
        protected void deliverResponse(String response) {
            mListener.onResponse(response);
        }
    }
}
