package com.minelix.ams501.xiami.data;

import com.minelix.ams501.xiami.base.BaseResponse;

import java.util.List;

/**
 * One recommended category: title, cover and member tags. Of the listed logo sizes, only the plain
 * "logo" key is mapped.
 */
public class RecommendTagList extends BaseResponse
{
    /*
        title	String	 推荐专辑分类名称
        items  Object[] 分类成员数据
        items.tag_id离线	Long	 标签ID
        items.tag_name离线	String	 标签名称
        items.type离线	String	 类型
        items.desc	String(替换) 离线 描述
        logo_200	String	 分类封面200像素
        logo_130	String	 分类封面130像素
        logo_75	    String	 分类封面75像素
        logo_50	    String	 分类封面50像素
        wide_logo	String	 分类封面1000像素
        logo	    String	 分类封面
     */
    private String title;
    private String logo;
    private List<RecommendTag> items;

    public List<RecommendTag> getItems() {
        return items;
    }

    public String getLogo() {
        return logo;
    }

    public String getTitle() {
        return title;
    }

    public void setItems(List<RecommendTag> items) {
        this.items = items;
    }

    public void setLogo(String logo) {
        this.logo = logo;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public String toString() {
        // Output starts "RecommendTagList[,title:". items must be non-null or the loop throws.
        String str = "RecommendTagList[";
        str += ",title:"+title;
        str += ",logo:"+logo;
        str += "\n";
        for (RecommendTag item : items)
        {
            str += item+"\n";
        }
        str += "]";
        return str;
    }
}
