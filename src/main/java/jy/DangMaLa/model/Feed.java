package jy.DangMaLa.model;

import com.google.gson.annotations.SerializedName;

/**
 * 热门话题
 *
 */
public class Feed {
	
	public int id;//话题ID
	@SerializedName("userid")
	public int userId; //发帖人ID
	public String username;//用户名
	public String tag;//标签
	public String tagcolor;//标签颜色
	public String type;//话题类型
	public String say;//圈文
	public String srctxt;//转FORUM显示的简介
	public String pic;//图片
	public int avatar; //头像
	@SerializedName("proname")
	public String name; //商品名称
	@SerializedName("brandname")
	public String brandName;//品牌
	public int infotype; //信息类型
	public String itime;//话题发表时间
	@SerializedName("count_view")
	public int reviews; //浏览数
	@SerializedName("count_agree")
	public int likes;//赞数
	@SerializedName("count_comment")
	public int comments; //评论数
	public long timestamp; //时间戳
	public String title;//转帖子标题
	public int srcid; //转帖子ID
	public int isshow; //话题状态
}
