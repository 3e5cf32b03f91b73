/*
 * Mutable holder for one user's list fields, all public and left at their default values.
 */
package app.chat.ui;

public final class UserInfo {

	public int count;		
	public String nickname; 
	public String location; 
	public String time;
	public String distance; 
	public int userIndex;	

	public UserInfo() {
		super();
	}
	
}
