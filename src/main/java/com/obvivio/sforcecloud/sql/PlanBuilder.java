/*
 * Turns one SQL statement, read token by token from a SqlRecord, into a compiled SqlQuery by
 * recursive descent: compileStatement picks a parser from the first word, then checks that nothing
 * follows. Two lists are shared across the whole parse: blocks gathers every QueryBlock built
 * (subqueries, derived tables, expanded views, the root of a bracketed SELECT), and parameters
 * gathers each PARAM expression in the order its marker is read. A SELECT is parsed clause by
 * clause first, and only then are its asterisks expanded and its names resolved against the FROM
 * cursors. Name resolution walks outward through enclosing operators, so a subquery can see the
 * tables of the queries around it. begin must run before each statement so that neither list
 * carries entries over.
 */
package com.obvivio.sforcecloud.sql;

import com.obvivio.sforcecloud.error.AdapterException;
import com.obvivio.sforcecloud.error.ErrorCodes;
import com.obvivio.sforcecloud.sql.Catalog.ColumnKey;
import com.obvivio.sforcecloud.sql.lib.IntObjectMap;

import java.math.BigDecimal;
import java.sql.Types;
import java.util.ArrayList;

/**
 * The parser: reads a statement from the tokenizer into a compiled
 * statement (SqlQuery), its SELECTs into blocks whose names are resolved
 * against their FROM cursors.
 */
final class PlanBuilder
{
    private final Connection2 session;
    private final CloudAdapter adapter;
    private final SqlRecord tokens;
    /**
     * Filled as blocks are built, so a nested subquery's block is added before the block that
     * contains it, and the outermost block from compile comes last.
     */
    private final ArrayList<QueryBlock> blocks = new ArrayList<QueryBlock>();
    /**
     * paramIndex of each PARAM is its position here, so the first marker read gets 0 and the third
     * gets 2, including markers inside subqueries.
     */
    private final ArrayList<Expression> parameters = new ArrayList<Expression>();
    private CachedQuery view;
    /**
     * When true, parseSelectBody gives each Operator a parameterValues map in which expandAsterisk
     * records the column list each asterisk stands for.
     */
    private boolean viewMode;

    PlanBuilder(Connection2 session, CloudAdapter adapter, SqlRecord tokens)
    {
        this.session = session;
        this.adapter = adapter;
        this.tokens = tokens;
    }

    /**
     * Empties the per-statement lists; without it getBlocks and compileStatement would also return
     * blocks and markers from an earlier statement.
     */
    void begin()
    {
        blocks.clear();
        parameters.clear();
    }

    /** Reads the brackets before a SELECT; answers how many. */
    int readStatement() throws AdapterException
    {
        // For "((SELECT ..." this consumes both brackets and returns 2, leaving SELECT as the next
        // token for compile.
        int n = 0;
        while (tokens.consumeIf("("))
            n++;
        return n;
    }

    /** Compiles the SELECT after the brackets read; names give the column labels; mode VIEW notes the expanded asterisks. */
    QueryBlock compile(int brackets, ColumnKey[] names, boolean resolve, int mode) throws AdapterException
    {
        // Set per call, so the mode affects every SELECT body parsed during this compile, nested
        // ones included.
        viewMode = mode == Expression.VIEW;
        tokens.expect("SELECT");
        // No outer operator is given, so names in this SELECT resolve only against its own FROM
        // list and the FROM lists of its subqueries' scopes.
        QueryBlock b = new QueryBlock(parseSelectBody(null));
        // The closing brackets come after the whole body, ORDER BY and LIMIT included; with
        // brackets 2, "(( SELECT a FROM t LIMIT 1 ))" is matched.
        for (int i = 0; i < brackets; i++)
            tokens.expect(")");
        if (names != null)
        {
            // The label count must equal the visible column count, not counting hidden ORDER BY
            // columns, or this fails with code 5; label i then replaces the alias of column i.
            ErrorCodes.check(names.length == b.root.visible, 5);
            for (int i = 0; i < names.length; i++)
                b.root.columns[i].alias = names[i].name;
        }
        // Added after parsing, so this root block is the last entry in blocks; attach relies on
        // that.
        blocks.add(b);
        // Callers that bind later pass false; binding here happens only after the labels are set.
        if (resolve)
            b.root.bind(session);
        return b;
    }

    void attach(CachedQuery v)
    {
        // Marks the last block added with the cached query; called right after compile, that is
        // the block compile returned.
        view = v;
        if (!blocks.isEmpty())
            blocks.get(blocks.size() - 1).cachedQuery = v;
    }

    QueryBlock[] getBlocks()
    {
        // Returns a new array, so later changes to the list don't affect it.
        return blocks.toArray(new QueryBlock[blocks.size()]);
    }

    ArrayList<Expression> getParameters()
    {
        // Returns the live list, which begin clears.
        return parameters;
    }

    // ---- statements

    /** Compiles a whole statement into the given one. */
    void compileStatement(SqlQuery q) throws AdapterException
    {
        // Each statement starts with empty block and parameter lists.
        begin();
        // An empty word at the end of input reaches the default case and is reported as "end of
        // statement".
        String word = tokens.next();
        switch (word)
        {
        case "SELECT":
        {
            q.kind = SqlQuery.SELECT;
            // A SELECT with no leading bracket is parsed and bound here directly, without compile.
            q.block = new QueryBlock(parseSelectBody(null));
            q.block.root.bind(session);
            break;
        }
        case "(":
        {
            // The bracket is put back so that readStatement counts it along with any others.
            tokens.pushBack();
            int n = readStatement();
            q.kind = SqlQuery.SELECT;
            q.block = compile(n, null, true, 0);
            break;
        }
        case "INSERT":
            parseInsert(q);
            break;
        case "UPDATE":
            parseUpdate(q);
            break;
        case "DELETE":
            parseDelete(q);
            break;
        case "CALL":
            parseCall(q);
            break;
        case "CREATE":
            parseCreate(q);
            break;
        case "ALTER":
            parseAlter(q);
            break;
        case "DROP":
            parseDrop(q);
            break;
        case "SET":
            parseSet(q);
            break;
        case "REFRESH":
            // REFRESH CACHE [ON] table; readTable(false) rejects a view.
            tokens.expect("CACHE");
            tokens.consumeIf("ON");
            q.kind = SqlQuery.REFRESH_CACHE;
            q.table = readTable(false);
            break;
        case "COMMIT":
            tokens.consumeIf("WORK");
            q.kind = SqlQuery.COMMIT;
            break;
        case "ROLLBACK":
            tokens.consumeIf("WORK");
            q.kind = SqlQuery.ROLLBACK;
            // ROLLBACK [WORK] TO [SAVEPOINT] name changes the kind to ROLLBACK_TO; a plain
            // ROLLBACK keeps ROLLBACK and has no name.
            if (tokens.consumeIf("TO"))
            {
                tokens.consumeIf("SAVEPOINT");
                q.kind = SqlQuery.ROLLBACK_TO;
                q.name = Catalog.keyFor(tokens.readIdentifier(), null);
            }
            break;
        case "SAVEPOINT":
            q.kind = SqlQuery.SAVEPOINT;
            q.name = Catalog.keyFor(tokens.readIdentifier(), null);
            break;
        case "RELEASE":
            tokens.consumeIf("SAVEPOINT");
            q.kind = SqlQuery.RELEASE;
            q.name = Catalog.keyFor(tokens.readIdentifier(), null);
            break;
        default:
            // Code 11 carries the offending text, or "end of statement" when the input was empty.
            throw ErrorCodes.create(11, word.length() == 0 ? "end of statement" : tokens.getText());
        }
        // Every statement must end here; "COMMIT WORK x" parses the COMMIT and then fails on x.
        endOfStatement();
        // Copied only after the whole statement is parsed, so q gets every marker, those in
        // subqueries and derived tables included.
        q.parameters.clear();
        q.parameters.addAll(parameters);
    }

    private void endOfStatement() throws AdapterException
    {
        // Reads the next token and fails with code 11 and its text unless it is END.
        tokens.readToken();
        if (tokens.getType() != SqlRecord.END)
            throw ErrorCodes.create(11, tokens.getText());
    }

    // ---- names

    /** [schema.]name; answers the key with the schema (null if none given). */
    private ColumnKey readName() throws AdapterException
    {
        // "s.t" gives key t scoped by key s; "t" gives key t with a null scope, so findTable
        // receives a null schema.
        String first = tokens.readIdentifier();
        if (tokens.consumeIf("."))
            return Catalog.keyFor(tokens.readIdentifier(), Catalog.keyFor(first, null));
        return Catalog.keyFor(first, null);
    }

    private Node2 readTable(boolean allowView) throws AdapterException
    {
        ColumnKey name = readName();
        // Lookup is by optional schema name and table name; an unknown name fails with code 22.
        Node2 t = adapter.findTable(session, name.scope == null ? null : name.scope.name, name.name);
        if (t == null)
            throw ErrorCodes.create(22, name.toString());
        // Views are refused with code 55 wherever allowView is false, which is every caller except
        // addTableRef.
        if (!allowView && t.type == Node2.TYPE_VIEW)
            throw ErrorCodes.create(55, name.toString());
        return t;
    }

    // ---- SELECT

    private Operator parseSelectBody(Operator outer) throws AdapterException
    {
        // outer links a subquery to the operator it sits in, so resolveColumn can climb to outer
        // tables.
        Operator op = new Operator();
        op.outer = outer;
        // The map is keyed by token start offset and filled by expandAsterisk.
        if (viewMode)
            op.parameterValues = new IntObjectMap();
        op.distinct = tokens.consumeIf("DISTINCT");
        if (!op.distinct)
            tokens.consumeIf("ALL");
        // Each entry is either an Expression or an Object[] of {qualifier or null, start offset}
        // standing for an asterisk; asterisks wait until FROM is parsed because they expand to
        // that list's columns.
        ArrayList<Object> items = new ArrayList<Object>();
        do
        {
            tokens.readToken();
            int start = tokens.getStart();
            // A bare "*" is stored with a null qualifier and so expands over every table in FROM.
            if (tokens.getType() == SqlRecord.SYMBOL && tokens.getToken().equals("*"))
            {
                items.add(new Object[] { null, Integer.valueOf(start) });
                continue;
            }
            tokens.pushBack();
            Expression e = parseExpression(op);
            // "t.*" comes back from columnRef as a COLUMN whose columnName is "*", and is stored
            // with qualifier t.
            if (e.getOp() == Expression.COLUMN && "*".equals(e.columnName))
            {
                items.add(new Object[] { e.tableName, Integer.valueOf(start) });
                continue;
            }
            if (tokens.consumeIf("AS"))
                e.alias = tokens.readIdentifier();
            else
            {
                // Without AS, a following WORD that is not a clause word, or a quoted name,
                // becomes the alias: "SELECT a x FROM t" gives alias x, while in "SELECT a FROM t"
                // the FROM token is put back.
                tokens.readToken();
                if (tokens.getType() == SqlRecord.QUOTED || tokens.getType() == SqlRecord.WORD && !isClauseWord(tokens.getToken()))
                    e.alias = tokens.getType() == SqlRecord.WORD ? tokens.getToken() : tokens.getText();
                else
                    tokens.pushBack();
            }
            items.add(e);
        }
        while (tokens.consumeIf(","));
        // FROM is optional; without it the from list stays empty and any column name or asterisk
        // later fails to resolve.
        if (tokens.consumeIf("FROM"))
            parseFrom(op);
        // From here on, resolveColumn may report unknown names in subqueries of this operator;
        // before this, subqueries in the select list could not yet see this FROM list and had left
        // their names unbound.
        op.fromParsed = true;
        if (tokens.consumeIf("WHERE"))
            op.where = parseCondition(op);
        if (tokens.consumeIf("GROUP"))
        {
            tokens.expect("BY");
            ArrayList<Expression> g = new ArrayList<Expression>();
            do
                g.add(parseExpression(op));
            while (tokens.consumeIf(","));
            op.groupBy = g.toArray(new Expression[g.size()]);
        }
        if (tokens.consumeIf("HAVING"))
            op.having = parseCondition(op);
        ArrayList<Expression> select = new ArrayList<Expression>();
        // Asterisks expand in place, so with one table of columns x, y the list "a, *, b" becomes
        // a, x, y, b.
        for (Object item : items)
        {
            if (item instanceof Expression)
                select.add((Expression) item);
            else
                expandAsterisk(op, item, select);
        }
        op.columns = select.toArray(new Expression[select.size()]);
        // Fixed before ORDER BY, which may append hidden columns past this count.
        op.visible = op.columns.length;
        for (Expression e : op.columns)
            resolve(op, e);
        if (op.where != null)
            resolve(op, op.where);
        // Resolution runs only now that FROM is known; a GROUP BY item may be replaced by the
        // select expression it names.
        if (op.groupBy != null)
            for (int i = 0; i < op.groupBy.length; i++)
                op.groupBy[i] = resolveGroupItem(op, op.groupBy[i]);
        if (op.having != null)
            resolve(op, op.having);
        // Join conditions were parsed inside parseFrom but are resolved here with the rest; null
        // slots belong to references with no ON.
        for (int i = 0; i < op.joinConditions.size(); i++)
            if (op.joinConditions.get(i) != null)
                resolve(op, op.joinConditions.get(i));
        // ORDER BY is parsed after resolution because it matches its items against the resolved
        // select columns.
        if (tokens.consumeIf("ORDER"))
            parseOrder(op);
        // LIMIT n [OFFSET m]; OFFSET is read only after a LIMIT.
        if (tokens.consumeIf("LIMIT"))
        {
            op.limit = tokens.nextInt();
            if (tokens.consumeIf("OFFSET"))
                op.offset = tokens.nextInt();
        }
        return op;
    }

    private static boolean isClauseWord(String w)
    {
        // Words that end a select item or table reference, so none of them can be taken as an
        // implicit alias.
        switch (w)
        {
        case "FROM": case "WHERE": case "GROUP": case "HAVING": case "ORDER": case "UNION": case "ON": case "JOIN":
        case "INNER": case "LEFT": case "RIGHT": case "OUTER": case "CROSS": case "AND": case "OR": case "NOT":
        case "LIMIT":
            return true;
        default:
            return false;
        }
    }

    private void expandAsterisk(Operator op, Object item, ArrayList<Expression> select) throws AdapterException
    {
        // Unpacks the marker built by parseSelectBody: the qualifier or null, and the token start
        // offset.
        String qualifier = (String) ((Object[]) item)[0];
        int position = ((Integer) ((Object[]) item)[1]).intValue();
        StringBuilder text = new StringBuilder();
        boolean found = false;
        // For every FROM entry whose alias matches the qualifier case-insensitively (or every
        // entry when there is none), adds one bound column per table column, aliased with that
        // column's name.
        for (TableRefNode t : op.from)
        {
            if (qualifier != null && !t.getAlias().equalsIgnoreCase(qualifier))
                continue;
            found = true;
            Node2 table = t.getTableDef();
            for (int i = 0; i < table.columnCount; i++)
            {
                Expression e = new Expression(Expression.COLUMN, null, null);
                e.bindColumn(t, i);
                e.alias = table.getColumn(i).getName();
                select.add(e);
                // Builds text such as "t.a, t.b, u.c" from the alias and each column's statement
                // name, in the same order as the added columns.
                text.append(text.length() == 0 ? "" : ", ").append(Catalog.keyFor(t.getAlias(), null).getStatementName())
                    .append('.').append(table.getColumn(i).definition.getStatementName());
            }
        }
        // A qualifier that matches no alias, or an asterisk over an empty FROM, fails with code
        // 22.
        if (!found)
            throw ErrorCodes.create(22, qualifier == null ? "*" : qualifier);
        // Only in view mode: the text is stored under the asterisk's start offset.
        if (op.parameterValues != null)
            op.parameterValues.put(position, text.toString());
    }

    private void parseFrom(Operator op) throws AdapterException
    {
        // A FROM list is one table reference, then any mix of comma entries and joins until a
        // token that starts neither.
        addTableRef(op, false);
        for (;;)
        {
            // A comma entry gets a null join condition, so it acts as a cross product.
            if (tokens.consumeIf(","))
            {
                addTableRef(op, false);
                continue;
            }
            boolean outer = false, right = false, cross = false;
            // LEFT marks the next reference as outer, CROSS takes no ON, and INNER or a bare JOIN
            // need ON; anything else ends the FROM list, the JOIN being only peeked at so that
            // expect below consumes it.
            if (tokens.consumeIf("LEFT"))
                outer = true;
            else if (tokens.consumeIf("RIGHT"))
                right = true;
            else if (tokens.consumeIf("CROSS"))
                cross = true;
            else if (!tokens.consumeIf("INNER") && !tokens.peek("JOIN"))
                break;
            // OUTER is optional after LEFT or RIGHT.
            if (outer || right)
                tokens.consumeIf("OUTER");
            tokens.expect("JOIN");
            if (right)
            {
                // A RIGHT JOIN is allowed only when exactly one table has been read so far;
                // otherwise code 73.
                ErrorCodes.check(op.from.size() == 1, 73);
                // Rewrites "A RIGHT JOIN B ON c" as B first and A added back as outer, with c in
                // slot 1; the first slot is removed from both lists to keep them aligned.
                TableRefNode first = op.from.remove(0);
                op.joinConditions.remove(0);
                addTableRef(op, false);
                TableRefNode moved = TableRefNode.create(first.getTableDef(), first.getAlias(), true);
                op.from.add(moved);
                op.joinConditions.add(null);
                tokens.expect("ON");
                // Slot 1 belongs to the moved table, since the new right table now sits at index
                // 0.
                op.joinConditions.set(1, parseCondition(op));
                continue;
            }
            addTableRef(op, outer);
            // The ON condition goes in the slot of the reference just added.
            if (!cross)
            {
                tokens.expect("ON");
                op.joinConditions.set(op.joinConditions.size() - 1, parseCondition(op));
            }
        }
    }

    private void addTableRef(Operator op, boolean outer) throws AdapterException
    {
        Node2 table;
        String alias = null;
        // A derived table is parsed with no outer operator, so it cannot see the tables of the
        // query it sits in, and it is bound at once.
        if (tokens.consumeIf("("))
        {
            tokens.expect("SELECT");
            Operator sub = parseSelectBody(null);
            tokens.expect(")");
            sub.bind(session);
            QueryBlock b = new QueryBlock(sub);
            blocks.add(b);
            tokens.consumeIf("AS");
            // readIdentifier is called unconditionally, so a derived table must have an alias.
            alias = tokens.readIdentifier();
            // The derived query's columns are shown to the outer query through a temp table with
            // its visible column count.
            b.table = tempTable(alias, sub.errors, sub.visible);
            op.derived.add(b);
            table = b.table;
        }
        else
        {
            // Views are allowed here and expanded below.
            table = readTable(true);
            if (tokens.consumeIf("AS"))
                alias = tokens.readIdentifier();
            else
            {
                tokens.readToken();
                if (tokens.getType() == SqlRecord.QUOTED || tokens.getType() == SqlRecord.WORD && !isClauseWord(tokens.getToken()))
                    alias = tokens.getType() == SqlRecord.WORD ? tokens.getToken() : tokens.getText();
                else
                    tokens.pushBack();
            }
            // A view is compiled from its SQL by a separate builder whose labels come from
            // expectedTables; the outer query then reads it through a temp table.
            if (table.type == Node2.TYPE_VIEW)
            {
                CachedQuery v = (CachedQuery) table;
                PlanBuilder inner = new PlanBuilder(session, adapter, new SqlRecord(v.getSql()));
                // resolve is true, so the view's root is bound before its temp table is built.
                QueryBlock b = inner.compile(inner.readStatement(), v.expectedTables, true, 0);
                b.cachedQuery = v;
                // The inner builder's blocks, the view's root last, are appended to this builder's
                // list.
                blocks.addAll(inner.blocks);
                b.table = tempTable(alias == null ? table.key.name : alias, b.root.errors, b.root.visible);
                // Column types are copied from the view definition for as many columns as both
                // have.
                for (int i = 0; i < b.table.columnCount && i < v.columnCount; i++)
                    b.table.getColumn(i).type = v.getColumn(i).type;
                op.derived.add(b);
                if (alias == null)
                    alias = table.key.name;
                table = b.table;
            }
        }
        // The effective name is the alias, or else the table name; a second reference with the
        // same name, in any letter case, fails with code 12.
        for (TableRefNode t : op.from)
            if (t.getAlias().equalsIgnoreCase(alias == null ? table.key.name : alias))
                throw ErrorCodes.create(12, alias == null ? table.key.name : alias);
        op.from.add(TableRefNode.create(table, alias, outer));
        // joinConditions runs parallel to from: one slot per reference, null until an ON fills it.
        op.joinConditions.add(null);
    }

    private Node2 tempTable(String name, CloudSqlException.ErrorList meta, int count)
    {
        // The table gets a TYPE_TEMP key with the given name in the adapter's catalog, takes its
        // columns from setErrors with meta and count, and gets an anchor key SYS_ROWS scoped to
        // itself with no column indexes.
        Node2 t = new Node2(adapter.getCatalog(), Catalog.keyFor(name, null), Node2.TYPE_TEMP);
        t.setErrors(meta, count);
        t.setAnchor(Catalog.keyFor("SYS_ROWS", t.key), new int[0], true);
        return t;
    }

    private void parseOrder(Operator op) throws AdapterException
    {
        tokens.expect("BY");
        // idx and desc hold one entry per ORDER BY item; hidden holds sort expressions that are
        // not select columns.
        ArrayList<Integer> idx = new ArrayList<Integer>();
        ArrayList<Boolean> desc = new ArrayList<Boolean>();
        ArrayList<Expression> hidden = new ArrayList<Expression>();
        do
        {
            int index = -1;
            tokens.readToken();
            // A number is a 1-based select position: "ORDER BY 2" gives index 1, and 0 or a number
            // past the visible columns fails with code 28.
            if (tokens.getType() == SqlRecord.NUMBER)
            {
                index = Integer.parseInt(tokens.getToken()) - 1;
                ErrorCodes.check(index >= 0 && index < op.visible, 28, tokens.getToken());
            }
            else
            {
                tokens.pushBack();
                Expression e = parseExpression(op);
                // An unqualified name is first matched against select aliases, case-insensitively,
                // so "SELECT a AS k ... ORDER BY k" gives index 0.
                if (e.getOp() == Expression.COLUMN && e.tableName == null)
                    for (int i = 0; i < op.visible && index < 0; i++)
                        if (e.columnName.equalsIgnoreCase(op.columns[i].alias == null ? "" : op.columns[i].alias))
                            index = i;
                // Otherwise the expression is resolved and compared with each visible column by
                // same.
                if (index < 0)
                {
                    resolve(op, e);
                    for (int i = 0; i < op.visible && index < 0; i++)
                        if (same(e, op.columns[i]))
                            index = i;
                    if (index < 0)
                    {
                        // No match: it is appended as a hidden column; for "SELECT a, b ... ORDER
                        // BY c", c gets index 2.
                        index = op.visible + hidden.size();
                        hidden.add(e);
                    }
                }
            }
            idx.add(Integer.valueOf(index));
            boolean d = tokens.consumeIf("DESC");
            if (!d)
                tokens.consumeIf("ASC");
            desc.add(Boolean.valueOf(d));
        }
        while (tokens.consumeIf(","));
        if (!hidden.isEmpty())
        {
            // Hidden sort columns are refused with DISTINCT (code 73); visible stays unchanged, so
            // hidden columns are not among those returned.
            ErrorCodes.check(!op.distinct, 73);
            Expression[] all = new Expression[op.visible + hidden.size()];
            System.arraycopy(op.columns, 0, all, 0, op.visible);
            for (int i = 0; i < hidden.size(); i++)
                all[op.visible + i] = hidden.get(i);
            op.columns = all;
        }
        // order holds column indexes, and descending holds the matching flags; DESC sets the flag,
        // while ASC or neither leaves it false.
        op.order = new int[idx.size()];
        op.descending = new boolean[idx.size()];
        for (int i = 0; i < op.order.length; i++)
        {
            op.order[i] = idx.get(i).intValue();
            op.descending[i] = desc.get(i).booleanValue();
        }
    }

    private static boolean same(Expression a, Expression b)
    {
        // Two columns are the same when bound to the same reference and base index; other
        // expressions are compared by their SQL text.
        if (a.getOp() == Expression.COLUMN && b.getOp() == Expression.COLUMN)
            return a.tableRef == b.tableRef && a.baseIndex == b.baseIndex;
        return a.toSql().equals(b.toSql());
    }

    private Expression resolveGroupItem(Operator op, Expression e) throws AdapterException
    {
        // An unqualified name that no FROM table has is looked up among select aliases, and only a
        // column item is taken; "SELECT a AS k FROM t GROUP BY k" groups by the a column.
        if (e.getOp() == Expression.COLUMN && e.tableName == null && e.tableRef == null)
        {
            boolean found = false;
            for (TableRefNode t : op.from)
                if (t.getTableDef().columnIndexOf(e.columnName) >= 0)
                    found = true;
            // A name that some table has keeps its table meaning even if a select alias matches
            // too.
            if (!found)
                for (int i = 0; i < op.visible; i++)
                    if (e.columnName.equalsIgnoreCase(op.columns[i].alias == null ? "" : op.columns[i].alias)
                        && op.columns[i].getOp() == Expression.COLUMN)
                        return op.columns[i];
        }
        resolve(op, e);
        return e;
    }

    // ---- name resolution

    void resolveIn(Operator op, Expression e) throws AdapterException
    {
        // Lets other classes resolve an expression against an operator's scope.
        resolve(op, e);
    }

    private void resolve(Operator op, Expression e) throws AdapterException
    {
        // A null is ignored, so callers can pass an absent WHERE or HAVING.
        if (e == null)
            return;
        // Only unbound columns are looked up; ones bound by expandAsterisk, finishScan or an
        // earlier pass are kept.
        if (e.getOp() == Expression.COLUMN && e.tableRef == null)
            resolveColumn(op, e);
        // A subquery whose names waited for an outer FROM is finished here: its own expressions
        // are resolved in its scope, with its outer now parsed, and it is then bound.
        if (e.getOp() == Expression.QUERY && op != null && !resolved(e.valueInfo.root))
        {
            Operator inner = e.valueInfo.root;
            for (Expression x : inner.allExpressions())
                resolve(inner, x);
            inner.bind(session);
        }
        resolve(op, e.getLeft());
        resolve(op, e.getRight());
        if (e.list != null)
            for (Expression x : e.list)
                resolve(op, x);
        // Runs after the children, so inner operands already have their types when a parameter
        // takes one.
        inferParameter(e);
    }

    private void resolveColumn(Operator op, Expression e) throws AdapterException
    {
        // Scopes are searched innermost first, and the first scope with a match wins, so an inner
        // table hides an outer table with the same column.
        for (Operator scope = op; scope != null; scope = scope.outer)
        {
            TableRefNode found = null;
            int index = -1;
            for (TableRefNode t : scope.from)
            {
                // With a qualifier, a table is considered only if its alias matches and, when a
                // schema is also given, its key's scope name matches.
                if (e.tableName != null)
                {
                    boolean byAlias = t.getAlias().equalsIgnoreCase(e.tableName);
                    Node2 table = t.getTableDef();
                    if (!byAlias)
                        continue;
                    if (e.schemaName != null && (table.key.scope == null || !table.key.scope.name.equalsIgnoreCase(e.schemaName)))
                        continue;
                }
                int i = t.getTableDef().columnIndexOf(e.columnName);
                if (i < 0)
                    continue;
                // Two tables of one scope both having the column fails with code 12.
                if (found != null)
                    throw ErrorCodes.create(12, e.columnName);
                found = t;
                index = i;
            }
            if (found != null)
            {
                e.bindColumn(found, index);
                // A match in an outer scope marks the block of every operator between op and that
                // scope as not constant.
                for (Operator o = op; o != scope; o = o.outer)
                    if (o.block != null)
                        o.block.constant = false;
                return;
            }
        }
        // If any enclosing FROM is still unparsed, the column stays unbound for a later pass; with
        // op null, as for INSERT values and CALL arguments, no scope exists and every name fails
        // with code 28.
        for (Operator scope = op == null ? null : op.outer; scope != null; scope = scope.outer)
            if (!scope.fromParsed)
                return;
        throw ErrorCodes.create(28, e.tableName == null ? e.columnName : e.tableName + '.' + e.columnName);
    }

    /** Whether all columns of the query are bound (a subquery may wait for the FROM list of its outer query). */
    private static boolean resolved(Operator op)
    {
        // Collects the column nodes of all the operator's expressions; a single unbound one makes
        // the answer false.
        ArrayList<Expression> columns = new ArrayList<Expression>();
        for (Expression e : op.allExpressions())
            e.collect(Expression.COLUMN, columns);
        for (Expression col : columns)
            if (col.tableRef == null)
                return false;
        return true;
    }

    /** A parameter compared with or combined with a typed value takes its type. */
    private static void inferParameter(Expression e)
    {
        Expression l = e.getLeft(), r = e.getRight();
        if (l == null || r == null)
            return;
        // In "x IN (?, ?)" each untyped marker takes the type of x.
        if (e.getOp() == Expression.IN && r.list != null)
        {
            for (Expression x : r.list)
                if (x.getOp() == Expression.PARAM && x.dataType == Types.NULL)
                    x.dataType = l.getDataType();
            return;
        }
        // Only an untyped marker facing a non-marker takes a type: in "price > ?" it is price's
        // type, with LIKE or CONCAT it is VARCHAR, and "? = ?" leaves both untyped.
        if (l.getOp() == Expression.PARAM && l.dataType == Types.NULL && r.getOp() != Expression.PARAM)
            l.dataType = e.getOp() == Expression.LIKE || e.getOp() == Expression.CONCAT ? Types.VARCHAR : r.getDataType();
        if (r.getOp() == Expression.PARAM && r.dataType == Types.NULL && l.getOp() != Expression.PARAM)
            r.dataType = e.getOp() == Expression.LIKE || e.getOp() == Expression.CONCAT ? Types.VARCHAR : l.getDataType();
    }

    // ---- expressions

    Expression parseCondition(Operator op) throws AdapterException
    {
        return parseExpression(op);
    }

    Expression parseExpression(Operator op) throws AdapterException
    {
        // Precedence runs from loosest to tightest: OR, AND, NOT, predicates, ||, + and -, then *
        // and /, then terms; each binary level builds left-associative trees, so "a - b - c" is (a
        // - b) - c.
        Expression e = parseAnd(op);
        while (tokens.consumeIf("OR"))
            e = new Expression(Expression.OR, e, parseAnd(op));
        return e;
    }

    private Expression parseAnd(Operator op) throws AdapterException
    {
        Expression e = parseNot(op);
        while (tokens.consumeIf("AND"))
            e = new Expression(Expression.AND, e, parseNot(op));
        return e;
    }

    private Expression parseNot(Operator op) throws AdapterException
    {
        // Recursive, so "NOT NOT x" nests two NOT nodes.
        if (tokens.consumeIf("NOT"))
            return new Expression(Expression.NOT, parseNot(op), null);
        return parsePredicate(op);
    }

    private Expression parsePredicate(Operator op) throws AdapterException
    {
        Expression a = parseConcat(op);
        // One token after the left operand decides the predicate; if it starts none, it is put
        // back.
        tokens.readToken();
        // Tokens other than symbols and words become "", which matches no case below.
        String t = tokens.getType() == SqlRecord.SYMBOL || tokens.getType() == SqlRecord.WORD ? tokens.getToken() : "";
        int cmp = compareOp(t);
        if (cmp != 0)
        {
            Expression b = parseConcat(op);
            // "5 < x" or "? = x" is built through swapped so that the column comes first; other
            // forms keep their order.
            if (b.getOp() == Expression.COLUMN && (a.getOp() == Expression.VALUE || a.getOp() == Expression.PARAM))
                return swapped(cmp, b, a);
            return new Expression(cmp, a, b);
        }
        boolean not = false;
        // A NOT here must be followed by LIKE, IN or BETWEEN, or the default case fails with code
        // 11.
        if (t.equals("NOT"))
        {
            not = true;
            tokens.readToken();
            t = tokens.getToken();
        }
        switch (t)
        {
        case "IS":
        {
            // IS [NOT] NULL compares with a NULL value; the NOT sets negated.
            boolean isNot = tokens.consumeIf("NOT");
            tokens.expect("NULL");
            Expression e = new Expression(Expression.IS_NULL, a, Expression.value(null, Types.NULL));
            e.negated = isNot;
            return e;
        }
        case "LIKE":
        {
            Expression e = new Expression(Expression.LIKE, a, parseConcat(op));
            e.negated = not;
            // ESCAPE needs a one-character string literal, else code 11.
            if (tokens.consumeIf("ESCAPE"))
            {
                tokens.readToken();
                ErrorCodes.check(tokens.getType() == SqlRecord.STRING && tokens.getText().length() == 1, 11, tokens.getText());
                e.escape = tokens.getText().charAt(0);
            }
            return e;
        }
        case "IN":
        {
            tokens.expect("(");
            Expression list;
            // The list is either a subquery or bracketed items of comma-separated concat
            // expressions.
            if (tokens.peek("SELECT"))
            {
                tokens.expect("SELECT");
                list = subquery(op);
            }
            else
            {
                ArrayList<Expression> items = new ArrayList<Expression>();
                do
                    items.add(parseConcat(op));
                while (tokens.consumeIf(","));
                list = new Expression(Expression.VALUELIST, null, null);
                list.list = items.toArray(new Expression[items.size()]);
            }
            tokens.expect(")");
            Expression e = new Expression(Expression.IN, a, list);
            e.negated = not;
            return e;
        }
        case "BETWEEN":
        {
            // Bounds are parsed at concat level so the AND between them is not taken as a logical
            // AND; "a BETWEEN 1 AND 5" becomes a >= 1 AND a <= 5, with the same a node in both.
            Expression low = parseConcat(op);
            tokens.expect("AND");
            Expression high = parseConcat(op);
            Expression e = new Expression(Expression.AND, new Expression(Expression.BIGGER_EQUAL, a, low),
                new Expression(Expression.SMALLER_EQUAL, a, high));
            return not ? new Expression(Expression.NOT, e, null) : e;
        }
        default:
            // A NOT followed by anything other than the handled words fails; otherwise the token
            // is put back and the operand stands alone.
            if (not)
                throw ErrorCodes.create(11, "NOT");
            tokens.pushBack();
            return a;
        }
    }

    /** value op column is kept as column op' value, the form adapters take. */
    private static Expression swapped(int cmp, Expression column, Expression value)
    {
        // The node is built with value and column in the order received and then passed to
        // reverse.
        Expression e = new Expression(cmp, value, column);
        e.reverse();
        return e;
    }

    private static int compareOp(String t)
    {
        // 0 means the token is not a comparison operator; parsePredicate tests for it.
        switch (t)
        {
        case "=":
            return Expression.EQUAL;
        case ">=":
            return Expression.BIGGER_EQUAL;
        case ">":
            return Expression.BIGGER;
        case "<":
            return Expression.SMALLER;
        case "<=":
            return Expression.SMALLER_EQUAL;
        case "<>": case "!=":
            return Expression.NOT_EQUAL;
        default:
            return 0;
        }
    }

    private Expression parseConcat(Operator op) throws AdapterException
    {
        // || binds looser than + and -, so "a || b + 1" concatenates a with b + 1.
        Expression e = parseSum(op);
        while (tokens.consumeIf("||"))
            e = new Expression(Expression.CONCAT, e, parseSum(op));
        return e;
    }

    private Expression parseSum(Operator op) throws AdapterException
    {
        Expression e = parseProduct(op);
        // Loops so that "1 - 2 + 3" groups as (1 - 2) + 3.
        for (;;)
        {
            if (tokens.consumeIf("+"))
                e = new Expression(Expression.ADD, e, parseProduct(op));
            else if (tokens.consumeIf("-"))
                e = new Expression(Expression.SUBTRACT, e, parseProduct(op));
            else
                return e;
        }
    }

    private Expression parseProduct(Operator op) throws AdapterException
    {
        Expression e = parseTerm(op);
        for (;;)
        {
            if (tokens.consumeIf("*"))
                e = new Expression(Expression.MULTIPLY, e, parseTerm(op));
            else if (tokens.consumeIf("/"))
                e = new Expression(Expression.DIVIDE, e, parseTerm(op));
            else
                return e;
        }
    }

    /** A value: literal, parameter, column, function, aggregate, subquery or bracketed expression. */
    Expression parseTerm(Operator op) throws AdapterException
    {
        tokens.readToken();
        int type = tokens.getType();
        String t = tokens.getToken();
        // Literals and markers are told apart by token type first; words fall through to the
        // keyword and name checks below.
        switch (type)
        {
        case SqlRecord.END:
            throw ErrorCodes.create(11, "end of statement");
        case SqlRecord.STRING:
            return Expression.value(tokens.getText(), Types.VARCHAR);
        case SqlRecord.HEX:
            return Expression.value(SqlColumn.convert(tokens.getText(), Types.VARBINARY), Types.VARBINARY);
        case SqlRecord.NUMBER:
            return number(t, false);
        case SqlRecord.PARAM:
        {
            Expression e = new Expression(Expression.PARAM, null, null);
            // Numbered by count so far, so the position in parameters equals paramIndex.
            e.paramIndex = parameters.size();
            parameters.add(e);
            return e;
        }
        // A quoted name is always a column reference, never a keyword or function.
        case SqlRecord.QUOTED:
            return columnRef(tokens.getText());
        case SqlRecord.SYMBOL:
            // A bracket opens either a subquery, which sees op as its outer, or a grouped
            // expression.
            if (t.equals("("))
            {
                Expression e;
                if (tokens.peek("SELECT"))
                {
                    tokens.expect("SELECT");
                    e = subquery(op);
                }
                else
                    e = parseExpression(op);
                tokens.expect(")");
                return e;
            }
            // A minus before a number folds into the literal, so "-5" becomes the value -5; before
            // anything else it builds NEGATE.
            if (t.equals("-"))
            {
                tokens.readToken();
                if (tokens.getType() == SqlRecord.NUMBER)
                    return number(tokens.getToken(), true);
                tokens.pushBack();
                return new Expression(Expression.NEGATE, parseTerm(op), null);
            }
            // A unary plus is dropped.
            if (t.equals("+"))
                return parseTerm(op);
            throw ErrorCodes.create(11, t);
        default:
            break;
        }
        switch (t)
        {
        case "NULL":
            return Expression.value(null, Types.NULL);
        case "TRUE":
            return new Expression(Expression.TRUE, null, null);
        case "FALSE":
            return new Expression(Expression.FALSE, null, null);
        case "DATE": case "TIME": case "TIMESTAMP":
            // A typed literal needs a string to follow; otherwise DATE and the like fall through
            // to function or column lookup.
            if (tokens.peekType() == SqlRecord.STRING)
            {
                tokens.readToken();
                int sqlType = t.equals("DATE") ? Types.DATE : t.equals("TIME") ? Types.TIME : Types.TIMESTAMP;
                return Expression.value(SqlColumn.convert(tokens.getText(), sqlType), sqlType);
            }
            break;
        // Aggregates and CAST or CONVERT are recognised only when a bracket follows, so these
        // words can still name columns.
        case "COUNT": case "SUM": case "AVG": case "MIN": case "MAX":
            if (tokens.peek("("))
                return aggregate(op, t);
            break;
        case "CAST": case "CONVERT":
            if (tokens.peek("("))
                return cast(op, t);
            break;
        default:
            break;
        }
        String name = t;
        // A known function name needs a bracket; CURRENT_DATE, CURRENT_TIME, CURRENT_TIMESTAMP and
        // USER also work without one, as zero-argument functions.
        if (SqlFunction.lookup(name) >= 0 && tokens.peek("("))
            return function(op, name);
        int id = SqlFunction.lookup(name);
        if (id == SqlFunction.CURRENT_DATE || id == SqlFunction.CURRENT_TIME || id == SqlFunction.CURRENT_TIMESTAMP
            || id == SqlFunction.USER)
        {
            Expression e = new Expression(Expression.FUNCTION, null, null);
            e.list = new Expression[0];
            e.functionInfo = new SqlFunction(id, name, e.list);
            return e;
        }
        // Any other word starts a column reference.
        return columnRef(name);
    }

    private Expression number(String t, boolean minus) throws AdapterException
    {
        // The sign goes into the parsed text, so "-2147483648" still fits INTEGER.
        String s = minus ? "-" + t : t;
        // An exponent gives DOUBLE and a decimal point gives DECIMAL, and both are checked on the
        // unsigned text.
        if (t.indexOf('E') >= 0 || t.indexOf('e') >= 0)
            return Expression.value(Double.valueOf(s), Types.DOUBLE);
        if (t.indexOf('.') >= 0)
            return Expression.value(new BigDecimal(s), Types.DECIMAL);
        // Long.parseLong throws NumberFormatException for digits beyond the long range.
        long v = Long.parseLong(s);
        // INTEGER when in int range, else BIGINT: "3000000000" becomes a BIGINT value.
        if (v >= Integer.MIN_VALUE && v <= Integer.MAX_VALUE)
            return Expression.value(Integer.valueOf((int) v), Types.INTEGER);
        return Expression.value(Long.valueOf(v), Types.BIGINT);
    }

    /** name, table.name or schema.table.name. */
    private Expression columnRef(String first) throws AdapterException
    {
        // "a" gives column a; "t.*" gives column "*" of table t; "t.a" gives column a of t;
        // "s.t.a" adds schema s.
        if (!tokens.consumeIf("."))
            return Expression.column(null, null, first);
        if (tokens.consumeIf("*"))
            return Expression.column(null, first, "*");
        String second = tokens.readIdentifier();
        if (!tokens.consumeIf("."))
            return Expression.column(null, first, second);
        return Expression.column(first, second, tokens.readIdentifier());
    }

    private Expression subquery(Operator op) throws AdapterException
    {
        // op is the outer, so names in the subquery can resolve to tables of the enclosing
        // queries.
        Operator sub = parseSelectBody(op);
        QueryBlock b = new QueryBlock(sub);
        // Bound now only if every column is already bound; otherwise resolve binds it later, after
        // the outer FROM is parsed.
        if (resolved(sub))
            sub.bind(session);
        // Added after the blocks of its own nested subqueries.
        blocks.add(b);
        Expression e = new Expression(Expression.QUERY, null, null);
        e.valueInfo = b;
        return e;
    }

    private Expression aggregate(Operator op, String name) throws AdapterException
    {
        tokens.expect("(");
        // The name has already been matched as one of the five aggregates, so any name other than
        // COUNT, SUM, AVG or MIN maps to MAX.
        int code = name.equals("COUNT") ? Expression.COUNT : name.equals("SUM") ? Expression.SUM
            : name.equals("AVG") ? Expression.AVG : name.equals("MIN") ? Expression.MIN : Expression.MAX;
        Expression e;
        // Only COUNT(*) has no argument; "SUM(*)" reaches parseExpression and fails there.
        if (code == Expression.COUNT && tokens.consumeIf("*"))
            e = new Expression(code, null, null);
        else
        {
            // DISTINCT sets the flag; ALL is accepted and ignored.
            boolean distinct = tokens.consumeIf("DISTINCT");
            if (!distinct)
                tokens.consumeIf("ALL");
            e = new Expression(code, parseExpression(op), null);
            e.distinct = distinct;
        }
        tokens.expect(")");
        return e;
    }

    private Expression cast(Operator op, String name) throws AdapterException
    {
        tokens.expect("(");
        Expression value = parseExpression(op);
        // Either name accepts either separator, so both "CAST(x AS INT)" and "CONVERT(x, INT)"
        // parse.
        if (!tokens.consumeIf(","))
            tokens.expect("AS");
        // Only the type code and size are kept; the scale is dropped.
        int[] t = readType();
        tokens.expect(")");
        Expression e = new Expression(Expression.FUNCTION, null, null);
        e.list = new Expression[] { value };
        e.functionInfo = new SqlFunction(SqlFunction.CAST, "CAST", e.list);
        e.functionInfo.castType = t[0];
        e.functionInfo.castSize = t[1];
        return e;
    }

    private Expression function(Operator op, String name) throws AdapterException
    {
        tokens.expect("(");
        ArrayList<Expression> args = new ArrayList<Expression>();
        // An empty list "f()" gives zero arguments.
        if (!tokens.consumeIf(")"))
        {
            do
                args.add(parseExpression(op));
            while (tokens.consumeIf(","));
            tokens.expect(")");
        }
        Expression e = new Expression(Expression.FUNCTION, null, null);
        e.list = args.toArray(new Expression[args.size()]);
        e.functionInfo = new SqlFunction(SqlFunction.lookup(name), name, e.list);
        return e;
    }

    /** A type: code, size, scale. */
    int[] readType() throws AdapterException
    {
        String name = tokens.readIdentifier();
        // "DOUBLE PRECISION" reads as DOUBLE, and "CHARACTER VARYING" reads as VARCHAR.
        if (name.equals("DOUBLE"))
            tokens.consumeIf("PRECISION");
        if (name.equals("CHARACTER") && tokens.consumeIf("VARYING"))
            name = "VARCHAR";
        int code = SqlTypes.fromName(name);
        int size = 0, scale = 0;
        // A missing size or scale stays 0: "DECIMAL(10,2)" gives {code, 10, 2} and "INT" gives
        // {code, 0, 0}.
        if (tokens.consumeIf("("))
        {
            size = tokens.nextInt();
            if (tokens.consumeIf(","))
                scale = tokens.nextInt();
            tokens.expect(")");
        }
        return new int[] { code, size, scale };
    }

    // ---- INSERT / UPDATE / DELETE / CALL

    private void parseInsert(SqlQuery q) throws AdapterException
    {
        // INSERT INTO table [(columns)] then VALUES rows or a SELECT; views are refused.
        tokens.expect("INTO");
        q.kind = SqlQuery.INSERT;
        q.table = readTable(false);
        Node2 t = q.table;
        int[] cols;
        // Listed names map to table column indexes, and an unknown name fails with code 28.
        if (tokens.consumeIf("("))
        {
            ArrayList<Integer> list = new ArrayList<Integer>();
            do
            {
                String c = tokens.readIdentifier();
                int i = t.columnIndexOf(c);
                if (i < 0)
                    throw ErrorCodes.create(28, c);
                list.add(Integer.valueOf(i));
            }
            while (tokens.consumeIf(","));
            tokens.expect(")");
            cols = new int[list.size()];
            for (int i = 0; i < cols.length; i++)
                cols[i] = list.get(i).intValue();
        }
        else
        {
            // With no list, every table column is a target, in table order.
            cols = new int[t.columnCount];
            for (int i = 0; i < cols.length; i++)
                cols[i] = i;
        }
        q.columnIndexes = cols;
        if (tokens.consumeIf("VALUES"))
        {
            ArrayList<Expression[]> rows = new ArrayList<Expression[]>();
            do
            {
                tokens.expect("(");
                ArrayList<Expression> values = new ArrayList<Expression>();
                do
                    values.add(parseExpression(null));
                while (tokens.consumeIf(","));
                tokens.expect(")");
                // Each row must have exactly one value per target column, else code 5.
                ErrorCodes.check(values.size() == cols.length, 5);
                Expression[] row = values.toArray(new Expression[values.size()]);
                for (int i = 0; i < row.length; i++)
                {
                    // A marker takes its target column's type before resolve runs, so
                    // inferParameter leaves it as it is.
                    if (row[i].getOp() == Expression.PARAM)
                        row[i].dataType = t.getColumn(cols[i]).type;
                    // Resolved with no scope, so a column name in VALUES fails with code 28.
                    resolve(null, row[i]);
                }
                rows.add(row);
            }
            while (tokens.consumeIf(","));
            q.rows = rows.toArray(new Expression[rows.size()][]);
        }
        else
        {
            // The SELECT may start with brackets; its visible column count must equal the target
            // count (code 5).
            int n = readStatement();
            q.block = compile(n, null, true, 0);
            ErrorCodes.check(q.block.root.visible == cols.length, 5);
        }
    }

    private Operator singleTable(SqlQuery q) throws AdapterException
    {
        Node2 t = readTable(false);
        String alias = null;
        if (tokens.consumeIf("AS"))
            alias = tokens.readIdentifier();
        else
        {
            tokens.readToken();
            // SET is excluded as an alias as well, since it follows the table in UPDATE.
            if (tokens.getType() == SqlRecord.QUOTED || tokens.getType() == SqlRecord.WORD && !isClauseWord(tokens.getToken())
                && !tokens.getToken().equals("SET"))
                alias = tokens.getType() == SqlRecord.WORD ? tokens.getToken() : tokens.getText();
            else
                tokens.pushBack();
        }
        Operator op = new Operator();
        TableRefNode ref = TableRefNode.create(t, alias, false);
        op.from.add(ref);
        op.joinConditions.add(null);
        op.fromParsed = true;
        // Every column is marked used, so the scan reads whole rows.
        for (int i = 0; i < t.columnCount; i++)
            ref.markUsed(i);
        q.table = t;
        q.cursor = ref;
        return op;
    }

    private void parseUpdate(SqlQuery q) throws AdapterException
    {
        q.kind = SqlQuery.UPDATE;
        Operator op = singleTable(q);
        tokens.expect("SET");
        ArrayList<Integer> cols = new ArrayList<Integer>();
        ArrayList<Expression> values = new ArrayList<Expression>();
        do
        {
            String c = tokens.readIdentifier();
            // A qualifier before the column is read and dropped; only the column name is looked
            // up.
            if (tokens.consumeIf("."))
                c = tokens.readIdentifier();
            int i = q.table.columnIndexOf(c);
            if (i < 0)
                throw ErrorCodes.create(28, c);
            tokens.expect("=");
            Expression e = parseExpression(op);
            // A marker assigned directly takes its column's type.
            if (e.getOp() == Expression.PARAM)
                e.dataType = q.table.getColumn(i).type;
            cols.add(Integer.valueOf(i));
            values.add(e);
        }
        while (tokens.consumeIf(","));
        if (tokens.consumeIf("WHERE"))
            op.where = parseCondition(op);
        q.columnIndexes = new int[cols.size()];
        for (int i = 0; i < q.columnIndexes.length; i++)
            q.columnIndexes[i] = cols.get(i).intValue();
        q.setValues = values.toArray(new Expression[values.size()]);
        // The new values go after the table columns in the scan's select list.
        finishScan(op, q, q.setValues);
    }

    private void parseDelete(SqlQuery q) throws AdapterException
    {
        q.kind = SqlQuery.DELETE;
        tokens.expect("FROM");
        Operator op = singleTable(q);
        if (tokens.consumeIf("WHERE"))
            op.where = parseCondition(op);
        // DELETE has no new values, so its scan selects only the table columns.
        finishScan(op, q, new Expression[0]);
    }

    /** The scan of an UPDATE or DELETE selects all columns of the table, then the new values. */
    private void finishScan(Operator op, SqlQuery q, Expression[] extra) throws AdapterException
    {
        TableRefNode ref = op.from.get(0);
        int n = q.table.columnCount;
        // For a 3-column table and 2 SET values, columns 0 to 2 are the current row and 3 and 4
        // are the new values, in columnIndexes order.
        op.columns = new Expression[n + extra.length];
        for (int i = 0; i < n; i++)
        {
            op.columns[i] = new Expression(Expression.COLUMN, null, null);
            op.columns[i].bindColumn(ref, i);
        }
        for (int i = 0; i < extra.length; i++)
        {
            op.columns[n + i] = extra[i];
            resolve(op, extra[i]);
        }
        op.visible = op.columns.length;
        // A missing WHERE is null, and resolve ignores it.
        resolve(op, op.where);
        op.bind(session);
        q.block = new QueryBlock(op);
    }

    private void parseCall(SqlQuery q) throws AdapterException
    {
        q.kind = SqlQuery.CALL;
        q.name = readName();
        ArrayList<Expression> args = new ArrayList<Expression>();
        // "CALL p", "CALL p()" and "CALL p(a, b)" all parse; the first two give no arguments.
        if (tokens.consumeIf("(") && !tokens.consumeIf(")"))
        {
            do
            {
                Expression e = parseExpression(null);
                // Arguments have no table scope, so column names in them fail to resolve.
                resolve(null, e);
                args.add(e);
            }
            while (tokens.consumeIf(","));
            tokens.expect(")");
        }
        q.args = args.toArray(new Expression[args.size()]);
    }

    // ---- DDL

    private void parseCreate(SqlQuery q) throws AdapterException
    {
        // TEMP or TEMPORARY is read before TABLE.
        boolean temp = tokens.consumeIf("TEMP") || tokens.consumeIf("TEMPORARY");
        if (tokens.consumeIf("TABLE"))
        {
            q.kind = SqlQuery.CREATE_TABLE;
            q.temp = temp;
            q.name = readName();
            // bodyStart records the position right after the name.
            q.bodyStart = tokens.getPosition();
            // For a remote schema the column list is not parsed here; the rest is skipped so that
            // endOfStatement still succeeds.
            if (!adapter.isRemoteSchema(session, q.name))
                parseColumns(q);
            else
                skipRest();
            return;
        }
        if (tokens.consumeIf("VIEW"))
        {
            q.kind = SqlQuery.CREATE_VIEW;
            q.name = readName();
            if (tokens.consumeIf("("))
            {
                ArrayList<ColumnKey> names = new ArrayList<ColumnKey>();
                do
                    names.add(Catalog.keyFor(tokens.readIdentifier(), null));
                while (tokens.consumeIf(","));
                tokens.expect(")");
                q.viewColumns = names.toArray(new ColumnKey[names.size()]);
            }
            tokens.expect("AS");
            tokens.readToken();
            // bodyStart is the start of the first token after AS; the token is put back and the
            // view's SELECT is skipped, not compiled.
            q.bodyStart = tokens.getStart();
            tokens.pushBack();
            skipRest();
            return;
        }
        tokens.expect("CACHE");
        tokens.consumeIf("ON");
        q.kind = SqlQuery.CREATE_CACHE;
        q.table = readTable(false);
        // CREATE CACHE [ON] table requires a TableNode, else code 55 with its name.
        ErrorCodes.check(q.table instanceof TableNode, 55, q.table.key.name);
        parseCacheOptions(q);
    }

    private void skipRest() throws AdapterException
    {
        // Reads to END and puts it back, so endOfStatement still finds END.
        for (tokens.readToken(); tokens.getType() != SqlRecord.END; tokens.readToken())
        {
        }
        tokens.pushBack();
    }

    private void parseColumns(SqlQuery q) throws AdapterException
    {
        tokens.expect("(");
        q.columns = new ArrayList<SqlColumn>();
        ArrayList<String> pk = new ArrayList<String>();
        do
        {
            // Column definitions and PRIMARY KEY (names) clauses may come in any order.
            if (tokens.consumeIf("PRIMARY"))
            {
                tokens.expect("KEY");
                tokens.expect("(");
                do
                    pk.add(tokens.readIdentifier());
                while (tokens.consumeIf(","));
                tokens.expect(")");
                continue;
            }
            // A leading CONSTRAINT word is skipped, and a column definition follows.
            tokens.consumeIf("CONSTRAINT");
            SqlColumn c = parseColumn();
            // Names are compared exactly; a repeated column name fails with code 2.
            for (SqlColumn other : q.columns)
                if (other.getName().equals(c.getName()))
                    throw ErrorCodes.create(2, c.getName());
            q.columns.add(c);
            if (c.primaryKey)
                pk.add(c.getName());
        }
        while (tokens.consumeIf(","));
        tokens.expect(")");
        // Keys from both forms are mapped to column indexes by exact name; a name with no column
        // fails with code 28, and each key column is made not nullable.
        q.primaryKey = new int[pk.size()];
        for (int i = 0; i < q.primaryKey.length; i++)
        {
            int index = -1;
            for (int j = 0; j < q.columns.size(); j++)
                if (q.columns.get(j).getName().equals(pk.get(i)))
                    index = j;
            if (index < 0)
                throw ErrorCodes.create(28, pk.get(i));
            q.primaryKey[i] = index;
            q.columns.get(index).primaryKey = true;
            q.columns.get(index).nullable = false;
        }
    }

    /** name type [(size[,scale])] [DEFAULT value] [NOT NULL | NULL] [PRIMARY KEY] [IDENTITY]. */
    SqlColumn parseColumn() throws AdapterException
    {
        String name = tokens.readIdentifier();
        int[] t = readType();
        SqlColumn c = new SqlColumn(Catalog.keyFor(name, null), t[0], t[1], t[2]);
        // Attributes may come in any order and repeat; the last NULL or NOT NULL wins, but PRIMARY
        // KEY and IDENTITY also clear nullable.
        for (;;)
        {
            if (tokens.consumeIf("DEFAULT"))
                c.defaultValue = parseTerm(null);
            else if (tokens.consumeIf("NOT"))
            {
                tokens.expect("NULL");
                c.nullable = false;
            }
            else if (tokens.consumeIf("NULL"))
                c.nullable = true;
            else if (tokens.consumeIf("PRIMARY"))
            {
                tokens.expect("KEY");
                c.primaryKey = true;
                c.nullable = false;
            }
            else if (tokens.consumeIf("IDENTITY"))
            {
                c.identity = true;
                c.primaryKey = true;
                c.nullable = false;
            }
            else
                return c;
        }
    }

    private void parseAlter(SqlQuery q) throws AdapterException
    {
        tokens.expect("TABLE");
        q.name = readName();
        // ALTER TABLE name ADD [COLUMN] definition; for a remote schema the definition is skipped,
        // and bodyStart marks where it begins.
        if (tokens.consumeIf("ADD"))
        {
            tokens.consumeIf("COLUMN");
            q.kind = SqlQuery.ALTER_ADD;
            q.bodyStart = tokens.getPosition();
            if (adapter.isRemoteSchema(session, q.name))
                skipRest();
            else
                q.column = parseColumn();
            return;
        }
        // Otherwise DROP [COLUMN] name, with only the column's name kept.
        tokens.expect("DROP");
        tokens.consumeIf("COLUMN");
        q.kind = SqlQuery.ALTER_DROP;
        q.columnName = tokens.readIdentifier();
    }

    private void parseDrop(SqlQuery q) throws AdapterException
    {
        // DROP VIEW or DROP TABLE take IF EXISTS and CASCADE or RESTRICT; DROP CACHE [ON] table
        // takes neither and returns early.
        if (tokens.consumeIf("VIEW"))
            q.kind = SqlQuery.DROP_VIEW;
        else if (tokens.consumeIf("CACHE"))
        {
            tokens.consumeIf("ON");
            q.kind = SqlQuery.DROP_CACHE;
            q.table = readTable(false);
            return;
        }
        else
        {
            tokens.expect("TABLE");
            q.kind = SqlQuery.DROP_TABLE;
        }
        // IF must be followed by EXISTS; expectExists fails otherwise, and returns true so that
        // the check fits in one expression.
        q.ifExists = tokens.consumeIf("IF") && expectExists();
        q.name = readName();
        q.cascade = tokens.consumeIf("CASCADE");
        if (!q.cascade)
            tokens.consumeIf("RESTRICT");
    }

    private boolean expectExists() throws AdapterException
    {
        // Returns only when EXISTS is next.
        tokens.expect("EXISTS");
        return true;
    }

    private void parseSet(SqlQuery q) throws AdapterException
    {
        if (tokens.consumeIf("SCHEMA"))
        {
            q.kind = SqlQuery.SET_SCHEMA;
            q.name = Catalog.keyFor(tokens.readIdentifier(), null);
            return;
        }
        tokens.expect("TABLE");
        q.kind = SqlQuery.SET_CACHE;
        q.table = readTable(false);
        tokens.expect("CACHE");
        // SET TABLE t CACHE time time status: two times, read in order, then an integer status.
        q.cacheTimes = new long[] { readTime(), readTime() };
        q.cacheStatus = tokens.nextInt();
    }

    private long readTime() throws AdapterException
    {
        // NULL gives 0; otherwise a string literal is converted to a TIMESTAMP and its
        // milliseconds are returned.
        if (tokens.consumeIf("NULL"))
            return 0;
        tokens.readToken();
        ErrorCodes.check(tokens.getType() == SqlRecord.STRING, 11, tokens.getText());
        return ((java.sql.Timestamp) SqlColumn.convert(tokens.getText(), Types.TIMESTAMP)).getTime();
    }

    private void parseCacheOptions(SqlQuery q) throws AdapterException
    {
        CacheDefinition def = new CacheDefinition(((TableNode) q.table).metadata);
        q.cache = def;
        // Options may come in any order and repeat, with the last one winning; the loop ends at
        // the first word that starts none.
        for (;;)
        {
            if (tokens.consumeIf("REFERENCING"))
            {
                tokens.expect("(");
                q.referencing = new ArrayList<String[]>();
                do
                {
                    // Each REFERENCING entry is a table.column pair stored as {table, column}.
                    String table = tokens.readName();
                    tokens.expect(".");
                    q.referencing.add(new String[] { table, tokens.readName() });
                }
                while (tokens.consumeIf(","));
                tokens.expect(")");
            }
            else if (tokens.consumeIf("REFRESH_INTERVAL"))
            {
                // The interval is kept in minutes: "2 H" gives 120 and "1 D" gives 1440, and a
                // bare number or M means minutes.
                int n = tokens.nextInt();
                int unit = 1;
                if (tokens.consumeIf("H"))
                    unit = 60;
                else if (tokens.consumeIf("D"))
                    unit = 24 * 60;
                else
                    tokens.consumeIf("M");
                def.setRefreshInterval(n * unit);
            }
            else if (tokens.consumeIf("INITIAL_CHECK"))
            {
                if (tokens.consumeIf("ONFIRSTCONNECT"))
                    def.setInitialCheck(CacheDefinition.CHECK_ON_FIRST_CONNECT);
                else
                {
                    tokens.expect("FIRSTUSE");
                    def.setInitialCheck(CacheDefinition.CHECK_ON_FIRST_USE);
                }
            }
            else if (tokens.consumeIf("PERSIST"))
            {
                if (tokens.consumeIf("TEMPORARY"))
                    def.setStorage(CacheDefinition.PERSIST_TEMPORARY);
                else if (tokens.consumeIf("DISK"))
                    def.setStorage(CacheDefinition.PERSIST_DISK);
                else
                {
                    tokens.expect("MEMORY");
                    def.setStorage(CacheDefinition.PERSIST_MEMORY);
                }
            }
            else if (tokens.consumeIf("ENABLED"))
            {
                if (tokens.consumeIf("FALSE"))
                    def.enabled = false;
                else
                    tokens.expect("TRUE");
            }
            else if (tokens.consumeIf("CALL_LIMIT"))
                def.setCallLimit(tokens.nextInt());
            else if (tokens.consumeIf("REFRESH_MODE"))
                def.setRefreshMode(tokens.nextInt());
            else if (tokens.consumeIf("FILTER"))
            {
                tokens.expect("(");
                int start = tokens.getPosition();
                int depth = 0;
                // Scans to the ")" that closes FILTER, counting nested brackets; END before it
                // fails with code 11.
                for (tokens.readToken(); depth > 0 || !tokens.getToken().equals(")"); tokens.readToken())
                {
                    if (tokens.getType() == SqlRecord.END)
                        throw ErrorCodes.create(11, "end of statement");
                    if (tokens.getType() == SqlRecord.SYMBOL && tokens.getToken().equals("("))
                        depth++;
                    else if (tokens.getType() == SqlRecord.SYMBOL && tokens.getToken().equals(")"))
                        depth--;
                }
                // Stores the raw SQL between the brackets, trimmed: "FILTER (a IN (1, 2))" stores
                // "a IN (1, 2)".
                def.filter = tokens.getSql().substring(start, tokens.getStart()).trim();
            }
            else
                return;
        }
    }
}
