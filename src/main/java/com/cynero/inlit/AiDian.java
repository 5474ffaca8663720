/*
 * Plain mutable record of one stored entry, with a getter and setter per field; implementing
 * Serializable lets instances pass through Java object serialization.
 */
package com.cynero.inlit;

import java.io.Serializable;

public class AiDian implements Serializable {

	  private int uid;
	  private String name;
	  private String pwd;
	  private long colors_id;
	  private String mec_id;
	  private String mec_pwd;
	  
	  
	  
	  
	  	/**
	  	 * AiDianTableHelper passes query columns 0 to 5 in this parameter order, so reordering the
	  	 * parameters changes which column fills which field.
	  	 */
	  	public AiDian(int uid, String name, String pwd, long colors_id, String mec_id, String mec_pwd) {
			this.uid = uid;
			this.name = name;
			this.pwd = pwd;
			this.colors_id = colors_id;
			this.mec_id = mec_id;
			this.mec_pwd = mec_pwd;
	}


		
		public String getMec_id() {
			return mec_id;
		}


		public void setMec_id(String mec_id) {
			this.mec_id = mec_id;
		}


		public String getMec_pwd() {
			return mec_pwd;
		}


		public void setMec_pwd(String mec_pwd) {
			this.mec_pwd = mec_pwd;
		}


	


		public int getUid() {
			return uid;
		}

		public void setUid(int uid) {
			this.uid = uid;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public String getPwd() {
			return pwd;
		}

		public void setPwd(String pwd) {
			this.pwd = pwd;
		}

		public long getColors_id() {
			return colors_id;
		}

		public void setColors_id(long colors_id) {
			this.colors_id = colors_id;
		}

	

	
}
