/*
 * Keeps one agreement flag and stores it by Java serialization in the file "agree" under
 * Thunder.dePath. SaveUserInfo writes the whole object, and ReadAgreeInfo reads back a separate
 * instance, so callers must use the object it returns.
 */
package com.cyvolio.thunder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class AgreeInfo implements Serializable {   
    private boolean mAgreed;
    private final String mPath = Thunder.dePath + "agree";
    
    public AgreeInfo (){
        mAgreed = false;
    }
    
    /**
     * Returns null, after printing the stack trace, when the file is missing or cannot be read as
     * an AgreeInfo.
     */
    public AgreeInfo ReadAgreeInfo() {
        ObjectInputStream in;
        AgreeInfo ai = null;
        try{
          in = new ObjectInputStream(new FileInputStream(mPath));
          ai = (AgreeInfo)in.readObject();
          in.close();
        }catch(Exception  e){
           e.printStackTrace();
        }
        return ai;
    }
    public void SaveUserInfo() {
           ObjectOutputStream out;
    	    try {
                File path = new File(Thunder.dePath);
     	        // The directory must exist before FileOutputStream can create the file; if it can
     	        // be neither found nor made, nothing is written.
     	        if (path.exists() || path.mkdirs()) {    	        	
                    out = new ObjectOutputStream(new FileOutputStream(mPath));  
                    out.writeObject(this);
                    out.flush();
                    out.close();
     	          }    	        
     	       }catch(Exception  e){
     	         e.printStackTrace();
     	       }
    }
    
    public boolean getAgreed() {
        return mAgreed;
    }
    
    public AgreeInfo setAgreed(boolean agreed) {
        mAgreed = agreed;
        
        return this;
    }

}
