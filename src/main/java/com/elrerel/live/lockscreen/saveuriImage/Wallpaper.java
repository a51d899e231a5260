/*
 * Copies a drawable resource out to a JPEG in external storage and returns a Uri for it, reusing
 * the file if it already exists. On Android N and later the Uri comes from a FileProvider,
 * otherwise a plain file Uri; any failure is printed and gives null.
 */
package com.elrerel.live.lockscreen.saveuriImage;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;

public class Wallpaper {
    /**
     * id is both the resource decoded and the file name key, so id 7 maps to file_7.jpg.
     */
    public static Uri getSavedUri(Activity activity, int id){
        try{
            String filename = "file_"+id+".jpg";
            File basePath ;
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                // getExternalFilesDir can return null when storage is unavailable; exists() then
                // throws and the outer catch returns null.
                basePath =   activity.getExternalFilesDir("image");
            }
            else{
                basePath = new File(Environment.getExternalStorageDirectory()
                        .toString()+"/locker/image/");
            }
            if (!basePath.exists()) {
                basePath.mkdirs();
            }
            File f  =  new File(basePath,filename);

            // Reuse a previously exported copy of the drawable if present
            if(f.exists()){
                Uri uri = null;
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
                    // getUriForFile throws if no provider with this authority covers the
                    // directory, which also ends in null.
                    uri =  FileProvider.getUriForFile(
                            activity.getApplicationContext(),
                            activity.getPackageName() + ".provider",
                            f);

                }
                else{
                    uri =  Uri.fromFile(f);
                }
                return uri;
            }
            else{
                // decodeResource returns null for resources it cannot decode as a bitmap, so
                // compress throws and the empty file is deleted.
                Bitmap bitmap= BitmapFactory.decodeResource(activity.getResources(), id);
                f.createNewFile();
                FileOutputStream fos = new FileOutputStream(f);
                try {
                    bitmap.compress(Bitmap.CompressFormat.JPEG,100, fos);
                    fos.flush();
                } catch (Throwable t) {
                    // A partial copy would be reused as a finished one.
                    f.delete();
                    // Rethrown after the finally closes the stream, so the outer catch logs it and
                    // returns null.
                    throw t;
                } finally {
                    fos.close();
                }
                Uri uri = null;
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
                    uri =  FileProvider.getUriForFile(
                            activity.getApplicationContext(),
                            activity.getPackageName() + ".provider",
                            f);

                }
                else{
                    uri =  Uri.fromFile(f);
                }

                return uri;
            }

        }
        catch (Throwable t){
            t.printStackTrace();
            return null;
        }

    }
}
