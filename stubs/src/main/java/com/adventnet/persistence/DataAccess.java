// Stand-in for the host framework: static reads through the persistence bean.
package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;
import com.zoho.mickey.bean.BeanHelper;

public class DataAccess {

    public static DataObject get(String table, Criteria criteria) throws DataAccessException {
        return BeanHelper.getPersistenceBean().get(table, criteria);
    }
}
