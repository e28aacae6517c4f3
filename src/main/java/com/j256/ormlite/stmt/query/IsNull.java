package com.j256.ormlite.stmt.query;

import java.sql.SQLException;
import java.util.List;

// "IS NULL" clause on a single column
public class IsNull extends BaseComparison
{
    public IsNull(String columnName, com.j256.ormlite.field.FieldType fieldType)
        throws SQLException
    {
        super(columnName, fieldType, null, true);
    }

    // IS NULL takes no arguments
    @Override
    public void appendValue(com.j256.ormlite.db.DatabaseType databaseType, StringBuilder sb, List<com.j256.ormlite.stmt.ArgumentHolder> argList)
    {
    }

    @Override
    public void appendOperation(StringBuilder sb)
    {
        sb.append("IS NULL ");
    }
}
