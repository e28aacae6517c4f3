package com.j256.ormlite.stmt.query;

import java.sql.SQLException;
import java.util.List;

// Joins several clauses with one operator, e.g. "(x AND y AND z) "
public class ManyClause
    implements Clause, NeedsFutureClause
{
    // first clause
    private final Clause a;
    // second clause, may be set later
    private Clause b;
    // all clauses when built from an array, else null
    private final Clause[] c;
    // index in the array where the remaining clauses begin
    private final int d;
    // operator placed between the clauses
    private final String e;

    public ManyClause(Clause clause, String operator)
    {
        this.a = clause;
        this.b = null;
        this.c = null;
        this.d = 0;
        this.e = operator;
    }

    public ManyClause(Clause[] clauses, String operator)
    {
        this.a = clauses[0];
        if (clauses.length < 2)
        {
            this.b = null;
            this.d = clauses.length;
        }
        else
        {
            this.b = clauses[1];
            this.d = 2;
        }
        this.c = clauses;
        this.e = operator;
    }

    @Override
    public void appendSql(com.j256.ormlite.db.DatabaseType databaseType, String tableName, StringBuilder sb, List<com.j256.ormlite.stmt.ArgumentHolder> argList)
        throws SQLException
    {
        sb.append("(");
        this.a.appendSql(databaseType, tableName, sb, argList);
        if (this.b != null)
        {
            sb.append(this.e);
            sb.append(' ');
            this.b.appendSql(databaseType, tableName, sb, argList);
        }
        if (this.c != null)
            for (int i = this.d; i < this.c.length; ++i)
            {
                sb.append(this.e);
                sb.append(' ');
                this.c[i].appendSql(databaseType, tableName, sb, argList);
            }
        sb.append(") ");
    }

    @Override
    public void setMissingClause(Clause clause)
    {
        this.b = clause;
    }
}
