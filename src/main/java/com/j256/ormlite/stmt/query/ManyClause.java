package com.j256.ormlite.stmt.query;

import java.sql.SQLException;
import java.util.List;

// Joins several clauses with one operator, e.g. "(x AND y AND z) "
public class ManyClause
    implements Clause, NeedsFutureClause
{
    // first clause
    private final Clause first;
    // second clause, may be set later
    private Clause second;
    // all clauses when built from an array, else null
    private final Clause[] others;
    // index in the array where the remaining clauses begin
    private final int startOthersAt;
    // operator placed between the clauses
    private final String operation;

    public ManyClause(Clause clause, String operator)
    {
        this.first = clause;
        this.second = null;
        this.others = null;
        this.startOthersAt = 0;
        this.operation = operator;
    }

    public ManyClause(Clause[] clauses, String operator)
    {
        this.first = clauses[0];
        if (clauses.length < 2)
        {
            this.second = null;
            this.startOthersAt = clauses.length;
        }
        else
        {
            this.second = clauses[1];
            this.startOthersAt = 2;
        }
        this.others = clauses;
        this.operation = operator;
    }

    @Override
    public void appendSql(com.j256.ormlite.db.DatabaseType databaseType, String tableName, StringBuilder sb, List<com.j256.ormlite.stmt.ArgumentHolder> argList)
        throws SQLException
    {
        sb.append("(");
        this.first.appendSql(databaseType, tableName, sb, argList);
        if (this.second != null)
        {
            sb.append(this.operation);
            sb.append(' ');
            this.second.appendSql(databaseType, tableName, sb, argList);
        }
        if (this.others != null)
            for (int i = this.startOthersAt; i < this.others.length; ++i)
            {
                sb.append(this.operation);
                sb.append(' ');
                this.others[i].appendSql(databaseType, tableName, sb, argList);
            }
        sb.append(") ");
    }

    @Override
    public void setMissingClause(Clause clause)
    {
        this.second = clause;
    }
}
