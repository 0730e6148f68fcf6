package jp.valsafen.model;

/**
 * A tag name paired with its item count.
 */
public class MyListBean {
	public String tagName;		// タグ名
	public int count;			// 件数
	
	/**
	 * コンストラクタ
	 * @param tagName
	 * @param count
	 */
	public MyListBean(String tagName, int count) {
		super();
		this.tagName = tagName;
		this.count = count;
	}
	
}
