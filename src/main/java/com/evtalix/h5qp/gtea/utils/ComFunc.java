/*
 * Static helpers for files and Android assets: reading and writing text files, copying, moving and
 * deleting files and directory trees, MD5 hashing of files and strings, and unpacking bundled
 * assets to disk. Nearly every method catches its own exceptions, prints the stack trace and
 * reports failure through a false, null or empty return instead of throwing. The recursive helpers
 * (copyFiles, deleteFiles, moveDirectory, copyAssets) call themselves once per subdirectory.
 * copyAssets writes each asset file through the private writeFile and catches whatever that
 * throws.
 */
package com.evtalix.h5qp.gtea.utils;

import android.content.Context;
import android.content.res.AssetManager;
import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.Formatter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ComFunc 
{
	/**
	 * Deletes every whitespace character, including spaces inside the text, so " a b\n" becomes
	 * "ab".
	 */
	public static String RemoveStrBlank(String str)
	{
        Pattern p = Pattern.compile("\\s*|\t|\r|\n");//去掉换行回车这些字符串
        Matcher m = p.matcher(str);
        return m.replaceAll("");
	}
	
	/**
	 * Hands is and defaultEnc to a UnicodeReader and buffers it for line reading; the caller owns
	 * the returned reader and must close it.
	 */
	public static BufferedReader ReadBOMString(InputStream is, String defaultEnc)
	{
	    UnicodeReader ur = new UnicodeReader(is, defaultEnc);
	    BufferedReader br = new BufferedReader(ur);
	    
	    return br;
	}
	
	/**
	 * Returns false when the path does not exist or when building or checking it throws.
	 */
	public static boolean fileIsExists(String strFile) 
	{
	    try { 
	        File f=new File(strFile); 
	        if(!f.exists()) 
	        { 
	            return false; 
	        } 
	    }
	    catch (Exception e) 
	    { 
	        return false; 
	    } 
	    return true;
	}
	
	/**
	 * Decodes the file as UTF-8, appending one char per read() for as long as the reader reports
	 * ready(); any exception yields null, so callers must check for it.
	 */
	public static String readFileData(String filePath) 
	{
		try {
				InputStreamReader fileReader = new InputStreamReader(new FileInputStream(filePath), "UTF-8"); 
				
				StringBuffer content = new StringBuffer();

				while (fileReader.ready()) { 
					content.append((char)fileReader.read()); 
				}

				fileReader.close(); 
				
				return content.toString();
			}
		catch (Exception e) {
				e.printStackTrace();
				return null;
			}		
	}

	/**
	 * Creates missing parent directories before opening the file, then overwrites it with the
	 * bytes of sets in the platform default charset; errors are only printed.
	 */
	public static void writeFileData(String filePath, String sets) 
	{
		OutputStream out = null;

		try {

			File file = new File(filePath);

			if (!file.exists()) 
			{
				File dir = new File(file.getParent());

				if (!dir.exists())
					dir.mkdirs();
			}

			out = new FileOutputStream(file);

			out.write(sets.getBytes());
			out.flush();
			
		} catch (Exception e) {
			e.printStackTrace();
		} finally {

			if (out != null)
			{
				try {

					out.close();

				} catch (IOException e) {
					e.printStackTrace();
				}
			}

		}
	}
	
	/**
	 * Overwrites file with conent through a FileWriter; if writing throws before the close in the
	 * try, the finally block still closes the writer.
	 */
	public static void writeMethod(String file,String conent){   
	    BufferedWriter out = null;   
	    
	    try {   
	        out = new BufferedWriter(new FileWriter(file));   
	        out.write(conent);   

	        out.close();   
	    } catch (IOException e) {   
	        e.printStackTrace();   
	    }   finally {
			if (out != null)
			{
				try {

					out.close();

				} catch (IOException e) {
					e.printStackTrace();
				}
			}
	    }   
	}  
	
	/**
	 * Joins all lines with their terminators removed, so a file holding "a\nb" is returned as
	 * "ab"; on an IOException it returns what was read so far, or "" if nothing.
	 */
	public static String readMethod(String file){   
	    BufferedReader reader = null;
	    String laststr = "";   
	    
	    try{   
	        reader = new BufferedReader(new FileReader(file));   
	        
	        String tempString = null;   

	        while((tempString = reader.readLine()) != null){   
	        	laststr += tempString;   
	        }

	        reader.close();
	    } catch(IOException e){   
	        e.printStackTrace();   
	    } finally{   
	        if(reader != null){   
	            try{   
	                reader.close();   
	            } catch(IOException e1){   
	                e1.printStackTrace();   
	            }   
	        }   
	    }   
	    
	    return laststr;   
	}  	
	
	/**
	 * Copies bytes 1 KB at a time, overwriting destFileName, and returns true only if every read,
	 * write and close succeeded; the finally block closes both streams on the error path too.
	 */
	public static boolean copyFile(String srcFileName,String destFileName) 
	{
		boolean result = false;
		BufferedInputStream in = null;
		BufferedOutputStream out = null;
		try 
		{
			in = new BufferedInputStream(new FileInputStream(srcFileName));
			out = new BufferedOutputStream(new FileOutputStream(destFileName));
			byte[] buffer = new byte[1024];
			int len = -1;
			while ((len = in.read(buffer)) != -1) 
			{
				out.write(buffer, 0, len);
				out.flush();
			}
			in.close();
			out.close();
			result = true;
		} catch (Exception e) {
			e.printStackTrace();
			result = false;
		}
		finally 
		{
			if (in != null) 
			{
				try 
				{
					in.close();
				} catch (Exception e) 
				{
					e.printStackTrace();
				}
			}
			if (out != null) 
			{
				try {
					out.close();
				} catch (Exception e) 
				{
					e.printStackTrace();
				}
			}
			}
		return result;
	}
	
	/**
	 * Mirrors a directory tree into destFilePathName, which is joined to child names with no
	 * separator and so must end with "/"; each recursive call appends one. For example, source
	 * "a/" holding x.txt with destination "b/" writes "b/x.txt". A missing source gives false, and
	 * copying stops at the first failure.
	 */
	public static boolean copyFiles(String srcFilePathName,String destFilePathName) 
	{
		boolean result = true;
		File file = new File(srcFilePathName);
		if (!file.exists()) 
		{
			return false;
		}
		File[] currentFiles = file.listFiles();
		File targetFile = new File(destFilePathName);
		if (!targetFile.exists()) 
		{
			targetFile.mkdirs();
		}
		for (int i = 0; i < currentFiles.length; i++) 
		{
			if (currentFiles[i].isDirectory()) 
				result =copyFiles(currentFiles[i].getPath() + "/", destFilePathName + currentFiles[i].getName() + "/");
			else 
				result =copyFile(currentFiles[i].getPath(),destFilePathName + currentFiles[i].getName());
			if(!result)
				break;
		}
		return result;
	}

	/**
	 * Removes only files while walking into each subdirectory; the directories themselves,
	 * dirFilePathName included, stay in place.
	 */
	public static void deleteFiles(String dirFilePathName) 
	{
		File file = new File(dirFilePathName);
		if (!file.exists()) 
		{
			return;
		}
		File[] currentFiles = file.listFiles();

		for (int i = 0; i < currentFiles.length; i++) 
		{
			if (currentFiles[i].isDirectory()) 
				deleteFiles(currentFiles[i].getPath());
			else 
				currentFiles[i].delete();
		}
	}
	
	public static void deleteFile(String filePathName) 
	{
		File file = new File(filePathName);
		if (!file.exists()) 
		{
			return;
		}

		file.delete();
	}	
	
	/**
	 * Moves srcFile into the directory destPath under its own name by renaming, creating destPath
	 * first; false if srcFile is not an existing regular file or the rename fails.
	 */
	public static boolean moveFile(String srcFile, String destPath) 
	{
		boolean result = false;
		File file = new File(srcFile);
		if (file.exists() && file.isFile()) 
		{
			File targetFile = new File(destPath);
			if (!targetFile.exists()) 
				targetFile.mkdirs();
			result = file.renameTo(new File(destPath + File.separator + file.getName()));
		}
		return result;
	}
	
	/**
	 * Moves each file and, recursively, each subdirectory into destDir, then removes srcDir. The
	 * result is only whether that last delete worked; File.delete removes a directory only when it
	 * is empty, so any child left behind makes it false.
	 */
	public static boolean moveDirectory(String srcDir, String destDir) 
	{
		boolean result = false;
		File srcFile = new File(srcDir);
		if (srcFile.exists() && srcFile.isDirectory()) 
		{
			File destFile = new File(destDir);
			if (!destFile.exists()) 
				destFile.mkdirs();
			File[] files = srcFile.listFiles();
			for (File temp : files) 
			{
				if (temp.isFile()) 
					moveFile(temp.getAbsolutePath(), destFile.getAbsolutePath());
				else if (temp.isDirectory()) 
					moveDirectory(temp.getAbsolutePath(),destFile.getAbsolutePath() + File.separator + temp.getName());
			}
			result = srcFile.delete();
		}
		return result;
	}	
	
	/** 获取文件MD5值
	 * @param file 目标文件
	 */
	public static String getFileMD5(File file) 
	{  
	    // Directories and missing paths give null, as does any read error below.
	    if (!file.isFile()) 
	    {  
	        return null;  
	    }  
	    
	    MessageDigest digest = null;  
	    FileInputStream in = null;  
	    byte buffer[] = new byte[1024]; 
	    int len;  
	    
	    try 
	    {  
	        digest = MessageDigest.getInstance("MD5");  
	        in = new FileInputStream(file);  
	        
	        while ((len = in.read(buffer, 0, 1024)) != -1) 
	        {  
	            digest.update(buffer, 0, len);  
	        }
	        
	        in.close();  
	    } 
	    catch (Exception e) 
	    {  
	        e.printStackTrace();  
	        return null;  
	    }  
	    
	    // Each digest byte becomes two lowercase hex digits, a negative byte such as -1 giving
	    // "ff", so the 16-byte MD5 yields 32 characters.
	    Formatter formatter = new Formatter();
	    byte [] bytes = digest.digest();
	    
	    for (byte b : bytes) 
	    {
	      formatter.format("%02x", b);
	    }
	    
	    String result = formatter.toString();
	    formatter.close();
	    
	    return result;  
	}  	
	
    /**
     * Hashes the string's bytes in the platform default charset into the same 32-character
     * lowercase hex form as getFileMD5; null or empty input and any failure give "" rather than
     * null.
     */
    public static String GetStrMD5(String str)  
    {
    	String result = "";
    	
    	if(str == null || str.length() == 0)
    		return result;
    	
    	MessageDigest md = null;
    	
		try 
		{
			md = MessageDigest.getInstance("MD5");
			md.update(str.getBytes()); 
			
		    Formatter formatter = new Formatter();
		    byte [] bytes = md.digest();   
		    
		    for (byte b : bytes) 
		    {
		      formatter.format("%02x", b);
		    }
		    
		    result = formatter.toString();
		    
		} catch (Exception e) 
		{
			result = "";
			e.printStackTrace();
		}
		
    	return result;
    }	
	       
    /**
     * Copies one asset into dstPath/fileName, creating dstPath and replacing any existing file.
     * The asset is fileName at the asset root when srcPath is empty, and srcPath/fileName
     * otherwise. A failed mkdirs is only logged.
     */
    public static void copyBaseFile(Context cx, String dstPath, String srcPath, String fileName) 
    {
        InputStream is = null;
        OutputStream os = null;
        try {
        	if (srcPath.length() == 0) 
        	{
        		is = cx.getAssets().open(fileName);
        	} 
        	else 
        	{
        		is = cx.getAssets().open(srcPath + "/" + fileName);
        	}

            File baseFile = new File(dstPath);
            
            if(!baseFile.exists()) 
            {
            	if (!baseFile.mkdirs()) 
            	{
            		Trace.error("copyBaseFile mkdirs failed");
            	}
            }
            File file = new File(baseFile, fileName);
            if (file.exists()) 
            {
                file.delete();
            }
            
            os = new FileOutputStream(file);

            byte[] buffer = new byte[1024];
            int length = 0;
            while ((length = is.read(buffer)) > 0) 
            {
                os.write(buffer, 0, length);
            }
        } catch (IOException e) 
        {
            e.printStackTrace();
        } finally 
        {
        	try 
        	{
        		if (is != null) 
        		{
        			is.close();
        		}
        		if (os != null) 
        		{
        			os.flush();
        			os.close();
        		}
        	} catch (IOException e1) 
        	{
        		e1.printStackTrace();
        	}
        }
    }	
    
	/**
	 * Recursively copies the asset at strPath, file or directory, to the same relative path under
	 * the disk directory assetPath. Trailing slashes are trimmed first, and an empty or "/"
	 * strPath means the asset root. For example, "web/" and "/data/x/" become "web" and "/data/x",
	 * so web/a.js lands at "/data/x/web/a.js". Failures are ORed into failed, so the walk goes on
	 * past a bad entry but returns false; any exception also gives false.
	 */
	public static boolean copyAssets(Context context,String strPath, String assetPath) 
	{ 
		boolean result = false;
		boolean failed = false;
		
		if (TextUtils.isEmpty(assetPath)) 
		{
			return result;
		}
		
		if (assetPath.endsWith("/")) 
		{
			assetPath = assetPath.substring(0, assetPath.length() - 1);
		} 
		
		if (TextUtils.isEmpty(strPath) || strPath.equals("/")) 
		{
			strPath = "";
		} 
		else if (strPath.endsWith("/")) 
		{
			strPath = strPath.substring(0, strPath.length() - 1);
		}
		
		
		// A directory is made for strPath up front because it is not yet known whether strPath is
		// a file or a directory; the file branch below removes it again.
		String fileAssetPath = assetPath + File.separator + strPath;
		File file = new File(fileAssetPath);
		
		if(!file.exists()) 
		{
			if (!file.mkdirs()) 
			{
				Trace.error("copyBaseFile mkdirs failed");
			}
		}
		
		AssetManager am = context.getAssets(); 
		String[] strs; 
		
		try 
		{ 
			// AssetManager.list gives a directory's child names and an empty array for a plain
			// file, which is how the two branches are told apart.
			strs = am.list(strPath); 
			
			if (strs.length > 0) 
			{ // 如果是目录
				for (String str : strs) 
				{ 
					// Child names are relative to their parent, so strPath is prefixed unless the
					// root is being listed.
					if (!TextUtils.isEmpty(strPath)) 
					{
						str = strPath + File.separator + str;
					} 
					
					String[] list =am.list(str);
					if (!TextUtils.isEmpty(str) && list.length > 0) 
					{  
						File file1 = new File(assetPath + File.separator + str); // 自己本身是文件夹
						if ((file1.exists() && !file1.isDirectory()) || !file1.exists()) 
						{ 
							file1.mkdirs();
						}
						
						// The recursive call gets the full relative path and the same destination
						// root, so nested paths build up under assetPath.
						failed |= !copyAssets(context,str, assetPath); // 递归节点
					} 
					else 
					{ 
						InputStream istream = am.open(str); // 文件
						failed |= !writeFile(assetPath + File.separator + str, istream);
					} 
				} 
			} 
			else 
			{ // 文件
				// The folder made above at this path gives way to the file; its parents stay.
				file.delete();
				InputStream istream = am.open(strPath); 
				failed |= !writeFile(assetPath + File.separator + strPath, istream);
			} 
			
			result = !failed;
		} 
		catch (Exception e) 
		{
			e.printStackTrace(); 
		} 
		
		return result;
	}	
	
	/**
	 * Closes both streams on every path. A missing destination gives false, while other
	 * IOExceptions propagate to the caller.
	 */
	private static boolean writeFile(String path, InputStream istream) throws IOException 
	{ 
		boolean result = false;
		
		OutputStream stream = null; 
		
		try 
		{ 
			stream = new FileOutputStream(path); 
			byte[] bs = new byte[1024 * 1024]; 
			int read = -1; 
			
			while ((read = istream.read(bs)) != -1) 
			{ 
				stream.write(bs, 0, read); 
			} 
			
			stream.flush(); 
			result = true;
		} 
		catch (FileNotFoundException e) 
		{ 
			e.printStackTrace(); 
		} 
		finally 
		{ 
			istream.close(); 
			if (stream != null) stream.close(); 
		} 
		
		return result;
	}	
	
}
