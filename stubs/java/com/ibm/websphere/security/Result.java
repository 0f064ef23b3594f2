// Stand-in for the application server's security API, which the server supplies at run time.
package com.ibm.websphere.security;

import java.util.List;

// a search's list of names, and whether there are more than the limit
public class Result
{
    /**
     * Not Serializable here, unlike the server's Result.
     */
    private List<String> list;
    private boolean hasMore;

    public void setList(List<String> list)
    {
        this.list = list;
    }

    public List<String> getList()
    {
        return list;
    }

    public void setHasMore()
    {
        hasMore = true;
    }

    public boolean hasMore()
    {
        return hasMore;
    }
}
