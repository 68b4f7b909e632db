/*
 * Copies files from the app cache into shared MediaStore collections, and manages chunked uploads
 * of artifacts kept in a cache directory per key. An artifact goes through begin, then append for
 * each chunk, then finish, which renames "partial" to "complete"; completed and action later read
 * it back. Every step reads the name, mime and size stored in metadata.json, and the file length
 * is checked against that size. Publishing to MediaStore inserts a pending row, copies the bytes
 * and then clears IS_PENDING; if any step throws, the row is deleted.
 */
package wang.chitu.mobile.lab

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.util.Base64
import androidx.core.content.FileProvider
import java.io.File
import org.json.JSONObject

object ArtifactFiles {
    fun saveCameraPhoto(context:Context,source:String):String{
        val uri=Uri.parse(source)
        // Only plain file URIs with no authority are accepted.
        require(uri.scheme=="file"&&uri.authority.isNullOrEmpty())
        val file=File(requireNotNull(uri.path)).canonicalFile
        val directory=File(context.cacheDir,"Camera").canonicalFile
        // canonicalFile resolves ".." and symlinks, so the parent check means the photo sits
        // directly in cache/Camera. Its size must be from 1 byte to 33,554,432 bytes (32 × 1024 ×
        // 1024).
        require(file.parentFile==directory&&file.isFile&&file.length() in 1..33_554_432)
        // JPEG files start with the SOI marker 0xFF 0xD8
        file.inputStream().use{require(it.read()==0xFF&&it.read()==0xD8)}
        val resolver=context.contentResolver
        val values=ContentValues().apply{
            put(MediaStore.MediaColumns.DISPLAY_NAME,"ChiTu-${System.currentTimeMillis()}.jpg")
            put(MediaStore.MediaColumns.MIME_TYPE,"image/jpeg")
            put(MediaStore.MediaColumns.RELATIVE_PATH,"${Environment.DIRECTORY_PICTURES}/ChiTu")
            put(MediaStore.MediaColumns.IS_PENDING,1)
        }
        val target=resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,values)
            ?: error("无法创建照片")
        try{
            resolver.openOutputStream(target,"w")!!.use{output->
                file.inputStream().use{it.copyTo(output)}
            }
            values.clear()
            values.put(MediaStore.MediaColumns.IS_PENDING,0)
            // The pending flag must be cleared on exactly one row. Any other count throws, and the
            // catch deletes the half-made entry.
            check(resolver.update(target,values,null,null)==1)
        }catch(error:Throwable){resolver.delete(target,null,null);throw error}
        return target.toString()
    }
    /**
     * The key must be exactly 64 lowercase hex characters, so it always names one directory
     * directly under chitu-artifacts.
     */
    private fun directory(context:Context,key:String)=File(File(context.cacheDir,"chitu-artifacts"),key.also{require(Regex("[a-f0-9]{64}").matches(it))})
    fun begin(context:Context,key:String,name:String,mime:String,size:Long):Boolean{
        // These rules keep the name a single path component, which is later used as the MediaStore
        // DISPLAY_NAME and as the FileProvider display name.
        require(name.isNotBlank()&&name.length<=255&&'/' !in name&&'\\' !in name&&'\u0000' !in name)
        require(size in 0..(512L*1024*1024)&&mime.matches(Regex("[a-zA-Z0-9.+-]+/[a-zA-Z0-9.+-]+")))
        // mkdirs returns false when the directory already exists, so isDirectory accepts a
        // directory from an earlier upload.
        val root=directory(context,key).also{check(it.mkdirs()||it.isDirectory)};val metadata=File(root,"metadata.json")
        val content=JSONObject().put("name",name).put("mime",mime).put("size",size).toString()
        // an identical upload is already complete
        if(File(root,"complete").isFile&&File(root,"complete").length()==size&&metadata.isFile&&metadata.readText()==content)return true
        // Any mismatched "complete" file is removed so that it can't be served alongside new
        // metadata.
        if(File(root,"complete").exists())check(File(root,"complete").delete())
        // Writes the new metadata and creates or truncates "partial" to zero bytes. Returning
        // false tells the caller that chunks must be sent.
        metadata.writeText(content);File(root,"partial").outputStream().use{}
        return false
    }
    fun append(context:Context,key:String,offset:Long,data:String){
        require(data.length<=32*1024&&offset>=0);val root=directory(context,key)
        val metadata=JSONObject(File(root,"metadata.json").readText());val partial=File(root,"partial")
        // Each chunk is at most 32,768 Base64 characters, which decode to at most 24,576 bytes.
        // For example, with size 50,000 and offset 49,152, remaining is 848, so the final chunk
        // must be exactly 848 bytes.
        val bytes=Base64.decode(data,Base64.NO_WRAP);val remaining=metadata.getLong("size")-offset
        // chunks must arrive in order and be full-sized except for the last one
        require(partial.isFile&&partial.length()==offset&&bytes.size==minOf(24*1024L,remaining).toInt())
        partial.appendBytes(bytes)
    }
    fun finish(context:Context,key:String){
        val root=directory(context,key);val partial=File(root,"partial");val metadata=JSONObject(File(root,"metadata.json").readText())
        // The rename happens only after the length matches the declared size. If any check fails,
        // "partial" stays in place.
        check(partial.isFile&&partial.length()==metadata.getLong("size")&&partial.renameTo(File(root,"complete")))
    }
    /**
     * Only the partial data is deleted; metadata.json and any "complete" file are kept.
     */
    fun discard(context:Context,key:String){File(directory(context,key),"partial").delete()}
    fun completed(context:Context,key:String):Pair<File,JSONObject>{
        val root=directory(context,key);val file=File(root,"complete");val metadata=JSONObject(File(root,"metadata.json").readText())
        // This checks again that the stored file still has the declared size before it is handed
        // to action.
        check(file.isFile&&file.length()==metadata.getLong("size"));return file to metadata
    }
    fun action(context:Context,key:String,action:String):String{
        val(file,metadata)=completed(context,key);val mime=metadata.getString("mime");val name=metadata.getString("name")
        if(action=="save"||action=="gallery"){
            // "gallery" accepts only image/ and video/ types. "save" always goes to Downloads.
            val collection=when{
                action=="gallery"&&mime.startsWith("image/")->MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                action=="gallery"&&mime.startsWith("video/")->MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                action=="gallery"->throw IllegalArgumentException("此文件不支持保存到相册")
                else->MediaStore.Downloads.EXTERNAL_CONTENT_URI
            }
            val relativePath=when{
                action=="gallery"&&mime.startsWith("image/")->Environment.DIRECTORY_PICTURES
                action=="gallery"->Environment.DIRECTORY_MOVIES
                else->Environment.DIRECTORY_DOWNLOADS
            }
            val values=ContentValues().apply{
                put(MediaStore.MediaColumns.DISPLAY_NAME,name)
                put(MediaStore.MediaColumns.MIME_TYPE,mime)
                put(MediaStore.MediaColumns.RELATIVE_PATH,"$relativePath/ChiTu")
                put(MediaStore.MediaColumns.IS_PENDING,1)
            }
            val resolver=context.contentResolver
            val target=resolver.insert(collection,values) ?: error("无法创建保存文件")
            try{
                resolver.openOutputStream(target,"w")!!.use{output->
                    file.inputStream().use{it.copyTo(output)}
                }
                values.clear();values.put(MediaStore.MediaColumns.IS_PENDING,0)
                resolver.update(target,values,null,null)
            }catch(error:Throwable){resolver.delete(target,null,null);throw error}
            return if(action=="gallery")"已保存到相册" else "已保存到下载/ChiTu"
        }
        if(action=="preview"){
            // The preview activity gets only the key. FLAG_ACTIVITY_NEW_TASK is needed when
            // starting an activity from a non-activity context.
            context.startActivity(Intent(context,ArtifactPreviewActivity::class.java).putExtra("key",key).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            return "已打开预览"
        }
        // The URI uses the authority "<package>.artifacts", and name is passed as the display name
        // the receiving app sees.
        val uri=FileProvider.getUriForFile(context,"${context.packageName}.artifacts",file,name)
        val intent=when(action){
            "open"->Intent(Intent.ACTION_VIEW).setDataAndType(uri,mime)
            "share"->Intent(Intent.ACTION_SEND).apply{type=mime;putExtra(Intent.EXTRA_STREAM,uri);putExtra(Intent.EXTRA_TITLE,name)}
            else->throw IllegalArgumentException("未知文件操作")
        }.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // The read grant set on the inner intent lets the chosen app open the content URI. The
        // chooser title starts with a verb that depends on the action.
        context.startActivity(Intent.createChooser(intent,("${if(action=="share")"分享 " else "打开 "}$name")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        return if(action=="share")"已打开分享面板" else "已打开应用选择"
    }
}
