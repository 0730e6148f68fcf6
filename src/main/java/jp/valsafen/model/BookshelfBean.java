/*
 * Holds one book of the user's bookshelf, built either from explicit values or from a JSON record
 * with "Book", "Bookshelf", "Author" and "OriginalAuthor" objects; the JSON form also derives the
 * local file name from the eisbn.
 */
package jp.valsafen.model;

import org.json.JSONException;
import org.json.JSONObject;

public class BookshelfBean {
	public String bookId;		// 本ID
	public String eisbn;		// eisbn
	public boolean readFlag;	// 既読フラグ
	public String coverURL;		// カバー画像url
	public String title;		// タイトル
	public String author;		// 著者
	public String fileName;		// 保存ファイル名
	
	/**
	 * コンストラクタ
	 * @param readFlag
	 * @param coverURL
	 * @param title
	 * @param author
	 * @param fileName
	 */
	public BookshelfBean(boolean readFlag, String coverURL, String title,
			String author, String fileName) {
		super();
		this.readFlag = readFlag;
		this.coverURL = coverURL;
		this.title = title;
		this.author = author;
		this.fileName = fileName;
	}
	
	/**
	 * コンストラクタ
	 * @param jsonObject
	 * @throws JSONException
	 */
	public BookshelfBean(JSONObject jsonObject) throws JSONException{
		// A missing "Book" or "Bookshelf" object or key throws JSONException to the caller; only
		// the author lookup tolerates gaps.
		this.bookId = jsonObject.getJSONObject("Book").getString("book_id");
		this.eisbn = jsonObject.getJSONObject("Book").getString("eisbn");
		// True only for the exact string "1"; "0" or any other value gives false.
		this.readFlag = jsonObject.getJSONObject("Bookshelf").getString("read_flag").equals("1");
		this.coverURL = jsonObject.getJSONObject("Book").getString("thumbnail_img");
		this.title = jsonObject.getJSONObject("Book").getString("title");
		setAuthor(jsonObject);
		// Same name DownloadFileTask writes for this eisbn: eisbn "X" gives "X.avi".
		this.fileName = eisbn + ".avi";
	}

	/**
	 * 著者設定
	 * @param jsonObject
	 */
	private void setAuthor(JSONObject jsonObject){

		String author = "";
		String oAuthor = "";

		try{
			oAuthor = jsonObject.getJSONObject("OriginalAuthor").getString("name");
			if(oAuthor.equals("null")) {
				oAuthor = ""; 
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		
		try{
			author = jsonObject.getJSONObject("Author").getString("name");
			if(author.equals("null")) {
				author = ""; 
			}
		}catch(Exception e){
			e.printStackTrace();
		}


		// Both names present gives "author/original", e.g. "A" and "B" give "A/B"; otherwise
		// concatenation keeps the one that is set, or "" when neither is.
		if(!oAuthor.equals("") && !author.equals("")){
			this.author = author+"/"+oAuthor;
		}else{
			this.author = author+oAuthor;
		}
	}
}
