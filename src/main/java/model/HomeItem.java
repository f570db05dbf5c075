package model;

/**
 * A speed-dial tile of the home page: one row of table home_page.
 */
public class HomeItem {

    private long id;
    private String title;
    private String url;
    private String imageUrl;
    private int count;
    private long sort;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public long getSort() {
        return sort;
    }

    public void setSort(long sort) {
        this.sort = sort;
    }

    /**
     * Places the tile at the given index of the edited order. Tiles are listed by count desc, then
     * sort asc, so the count is levelled to 0 and the index becomes the sort.
     */
    public void setPosition(int position) {
        count = 0;
        sort = position;
    }
}
