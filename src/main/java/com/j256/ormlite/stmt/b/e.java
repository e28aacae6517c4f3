package com.j256.ormlite.stmt.b;

import java.sql.SQLException;
import java.util.List;

// "IS NULL" clause on a single column
public class e extends a_2
{
    public e(String columnName, com.j256.ormlite.field.g fieldType)
        throws SQLException
    {
        super(columnName, fieldType, null, true);
    }

    // IS NULL takes no arguments
    @Override
    public void a(com.j256.ormlite.a.c databaseType, StringBuilder sb, List<com.j256.ormlite.stmt.a_2> argList)
    {
    }

    @Override
    public void a(StringBuilder sb)
    {
        sb.append("IS NULL ");
    }
}
