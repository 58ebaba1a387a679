/*
 * Parses one SQL string into a SqlNode tree with SqlParser, then answers questions about that tree
 * for the driver. parse() runs a fixed pipeline: build the tree and detect '?' and '{'. When
 * escapes were seen and a config is set, it rewrites the WHERE part, then classifies the statement
 * by its first word, then counts parameters. Lookups on SELECT items, INSERT columns and values,
 * UPDATE SET entries and CREATE columns build helper objects lazily and cache them in fields.
 * advanceBatch therefore clears most of those caches before reparsing each queued entry. Many
 * accessors swallow SQLException and return null, 0 or "" instead.
 */
package com.obvivio.jdbc.sforcebase;

import com.obvivio.sforceutil.UtilStringStream;
import com.obvivio.sforceutil.OutputContext;

import java.sql.SQLException;

final public class ParsedStatement 
{
  private static String footprint = "$Revision: #3 $";
  /**
   * Bit values for the flags field. runParser passes bits 4, 8 and 16 to the parser as they are,
   * and bit 2 or 4 turns on escape handling only when the text contains '{'.
   */
  public static final int OPT_NONE = 0;
  public static final int OPT_PARAMS = 1;
  public static final int OPT_ESCAPES = 2;
  public static final int OPT_FLAG_4 = 4;
  public static final int OPT_FLAG_8 = 8;
  public static final int OPT_FLAG_16 = 16;
  /**
   * Values of statementType, chosen by classifyStatement from the tree's first word. 3 is used
   * when the tree has the procedure-call shape.
   */
  public static final int TYPE_OTHER = 0;
  public static final int TYPE_SELECT = 1;
  public static final int TYPE_CREATE = 2;
  public static final int TYPE_SPECIAL = 3;
  public static final int TYPE_INSERT = 4;
  public static final int TYPE_UPDATE = 5;
  public static final int TYPE_DELETE = 6;
  private String sqlText;
  private boolean updatable = false;
  private boolean readOnly = false;
  /**
   * When null, parse() skips the WHERE rewrite even if escapes were found.
   */
  EscapeTranslator config;
  private int flags;
  private boolean strict = false;
  private int statementType;
  private SqlNode parseTree;
  private com.obvivio.sforceutil.UtilList columnTokens;
  private ArgumentRewriter itemParser;
  private boolean hasEscapes = false;
  private boolean hasParams = false;
  /**
   * -1 means not counted yet; countParams fills it once and advanceBatch resets it for each new
   * entry.
   */
  private int paramCount = -1;
  /**
   * True only for statements built by the four-argument constructor, which parses nothing until
   * advanceBatch loads an entry.
   */
  private boolean deferred = false;
  /**
   * Queue of BatchEntry objects; advanceBatch consumes them in order using batchIndex as the
   * cursor.
   */
  private com.obvivio.sforceutil.UtilList pendingParams;
  private int batchIndex = 0;
  private SqlExceptionGenerator typeMapper;
  private SqlNode conditionNode;
  private SqlNode insertColumns;
  private SqlNode insertValues;
  private SqlNode setClause;
  private com.obvivio.sforceutil.UtilList columnNames;
  private int columnCount;
  private com.obvivio.sforceutil.UtilList valueTokens;
  private int valueCount;
  private ArgumentRewriter setParser;
  private int setCount;
  private com.obvivio.sforceutil.UtilList paramNodes;
  /**
   * Copied from the parser; each element is an Object[] holding a name node and an alias node,
   * which getSortKeys reads.
   */
  private com.obvivio.sforceutil.UtilList sortKeyPairs;

  /**
   * Any non-SQL Throwable raised while parsing, such as a runtime exception, is rethrown as an
   * SQLException carrying its toString text.
   */
  public ParsedStatement(String sql, int flags, boolean strict, EscapeTranslator config, SqlExceptionGenerator typeMapper)
    throws SQLException
  {
    try
    {
      this.sqlText = sql;
      this.flags = flags;
      this.strict = strict;
      this.config = config;
      this.typeMapper = typeMapper;
      parse();
    } catch (Throwable error) {
      if ((error instanceof SQLException)) {
        throw ((SQLException)error);
      }
      throw new SQLException(error.toString());
    }
  }

  /**
   * Parses new text with the source's flags, strictness, config and mapper; unlike the first
   * constructor, non-SQL exceptions are not wrapped here.
   */
  public ParsedStatement(String sql, ParsedStatement source)
    throws SQLException
  {
    this.sqlText = sql;
    this.flags = source.flags;
    this.strict = source.strict;
    this.config = source.config;
    this.typeMapper = source.typeMapper;

    parse();
  }

  /**
   * Reparses the source's own text under different flags; getSortKeys uses this with 20, which is
   * bits 4 and 16.
   */
  public ParsedStatement(ParsedStatement source, int flags)
    throws SQLException
  {
    this.sqlText = source.sqlText;
    this.flags = flags;
    this.strict = source.strict;
    this.config = source.config;
    this.typeMapper = source.typeMapper;

    parse();
  }

  /**
   * Builds an empty deferred statement with no text and a null parseTree; methods that read the
   * tree need advanceBatch to load an entry first.
   */
  public ParsedStatement(boolean strict, EscapeTranslator config, SqlExceptionGenerator typeMapper)
    throws SQLException
  {
    this.strict = strict;
    this.config = config;
    this.typeMapper = typeMapper;
    this.deferred = true;
  }

  public EscapeTranslator getConfig()
  {
    return this.config;
  }

  public void setConfig(EscapeTranslator config)
  {
    this.config = config;
  }

  /**
   * Runs a ParamBinder over the whole tree after setting it up with the mapper; its SQLException
   * propagates to the caller.
   */
  public void validate()
    throws SQLException
  {
    ParamBinder binder = new ParamBinder();
    binder.setup(this.typeMapper);
    binder.bind(this.parseTree);
  }

  /**
   * The order matters because each step reads state from the one before. runParser sets hasParams
   * and hasEscapes, the rewrite changes the tree, and classification and counting then read the
   * rewritten tree.
   */
  final void parse()
    throws SQLException
  {
    runParser();

    if ((this.config != null) && (this.hasEscapes)) {
      new WhereClauseRewriter().rewriteWhere(this.parseTree, this.config, this.typeMapper);
    }
    classifyStatement();

    if (this.hasParams)
      countParams();
  }

  /**
   * Loads the next queued text and flags, clears the cached lists so later lookups rebuild them
   * for the new tree, and reparses. batchIndex moves only after parse succeeds, so a failing entry
   * stays current. With two entries queued, three calls return true, true, false.
   */
  public boolean advanceBatch()
    throws SQLException
  {
    boolean advanced = false;

    if ((this.pendingParams != null) && (this.batchIndex < this.pendingParams.size()))
    {
      ParsedStatement.BatchEntry entry = (ParsedStatement.BatchEntry)this.pendingParams.getAt(this.batchIndex);
      this.sqlText = entry.text;
      this.flags = entry.flags;
      this.paramCount = -1;
      this.paramNodes = null;
      this.setParser = null;
      this.columnNames = null;
      this.valueTokens = null;
      this.columnTokens = null;
      parse();
      this.batchIndex += 1;
      advanced = true;
    }
    return advanced;
  }

  public boolean isDeferred()
  {
    return this.deferred;
  }

  public int getBatchSize()
  {
    return this.pendingParams == null ? 0 : this.pendingParams.size();
  }

  /**
   * Creates the queue on first use; duplicate entries are kept, and batchIndex is not reset.
   */
  public void addBatch(String sql, int flags)
  {
    if (this.pendingParams == null) {
      this.pendingParams = new com.obvivio.sforceutil.UtilList();
    }
    ParsedStatement.BatchEntry entry = new ParsedStatement.BatchEntry();
    entry.text = sql;
    entry.flags = flags;
    this.pendingParams.append(entry);
  }

  /**
   * Resetting batchIndex makes the next advanceBatch start at the first entry queued after the
   * clear.
   */
  public void clearBatch()
  {
    if (this.pendingParams != null) {
      this.pendingParams.truncate(0);
    }
    this.batchIndex = 0;
  }

  public String getSql()
  {
    return this.sqlText;
  }

  /**
   * Writes the tree with the writer's true mode; classifyStatement compares this result to words
   * such as "select" and "create table".
   */
  public String getFirstWord()
    throws SQLException
  {
    try
    {
      return new SqlWriter().toSql(this.parseTree, true, this.typeMapper);
    } catch (SQLException e) {
      throw e;
    }
  }

  public int getStatementType()
  {
    return this.statementType;
  }

  /**
   * Applies only when flag bit 4 is set and the root has type 1001. Fails on a second child of
   * type 1002, or when that child's first child exists and is not type 1004. A root with no 1002
   * child yields true.
   */
  public boolean isSingleRow()
  {
    if ((this.flags & 0x4) != 0)
    {
      SqlNode root = this.parseTree;
      if (root.type == 1001)
      {
        SqlNode node = root.firstChild();
        int count = 0;
        while (node != null)
        {
          if (node.type == 1002)
          {
            count += 1;
            if (count > 1) {
              return false;
            }
            if ((node.firstChild() != null) && (node.firstChild().type != 1004)) {
              return false;
            }
          }
          node = node.nextSibling();
        }
        return true;
      }
    }
    return false;
  }

  /**
   * Applies only when flag bit 2 or 4 is set. With requireSingle every 1002 child is checked and a
   * second one fails; without it only the first is checked before the break. Each checked child
   * needs a first child of type 1003. A root with no 1002 child passes, but an updatable statement
   * always yields false.
   */
  public boolean hasSimpleCondition(boolean requireSingle)
  {
    if ((this.flags & 0x6) != 0)
    {
      SqlNode root = this.parseTree;
      if (root.type == 1001)
      {
        SqlNode node = root.firstChild();
        int count = 0;
        while (node != null)
        {
          if (node.type == 1002)
          {
            count += 1;
            if ((count > 1) && (requireSingle))
              return false;
            if (node.firstChild() == null)
              return false;
            if (node.firstChild().type != 1003)
              return false;
            if (!requireSingle) {
              break;
            }
          }
          node = node.nextSibling();
        }
        if (this.updatable)
          return false;
        return true;
      }
    }
    return false;
  }

  /**
   * Follows the first-child chain from the root and needs types 1001, 1002 and 1006 in that order,
   * then 8210 or 8209 for the call node.
   */
  private final boolean isProcedureCall()
  {
    SqlNode root = this.parseTree;
    if (root.type == 1001)
    {
      SqlNode item = root.firstChild();
      if (item.type == 1002)
      {
        SqlNode expression = item.firstChild();
        if (expression.type == 1006)
        {
          SqlNode call = expression.firstChild();
          if ((call.type == 8210) || (call.type == 8209))
            return true;
        }
      }
    }
    return false;
  }

  // {?= call ...}: the return value's marker is not in the translated CALL
  public boolean hasReturnValue()
  {
    // The && evaluates isProcedureCall first, so the first-child chain is only followed once that
    // shape has been confirmed.
    return isProcedureCall() && (this.parseTree.firstChild().firstChild().firstChild().type == 8210);
  }

  /**
   * Uses the writer's false mode; an SQLException becomes an empty string.
   */
  public String getNormalizedSql()
  {
    try
    {
      return new SqlWriter().toSql(this.parseTree, false, this.typeMapper);
    } catch (SQLException e) {
    }
    return "";
  }

  /**
   * Streams the tree into the caller's stream under the given context; errors propagate.
   */
  public void writeTo(UtilStringStream stream, OutputContext context)
    throws SQLException
  {
    new SqlWriter().writeTo(this.parseTree, stream, context, this.typeMapper);
  }

  /**
   * Returns null for anything but SELECT.
   */
  public String getSelectSql()
    throws SQLException
  {
    if (getStatementType() == 1) {
      return new SqlWriter().toWhereSql(this.parseTree, this.typeMapper);
    }
    return null;
  }

  /**
   * itemParser is cleared afterwards, so the next getSelectItem calls countSelectItems and
   * recounts the items.
   */
  final void parseTail(String text) throws SQLException
  {
    this.itemParser = new ArgumentRewriter();
    this.itemParser.rewriteArgument(this.parseTree, text, this.typeMapper);
    this.itemParser = null;
  }

  final void setConditionNode(SqlNode node)
  {
    this.conditionNode = node;
  }

  /**
   * setConditionNode must have been called first, or conditionNode is null and this throws
   * NullPointerException.
   */
  final void addCondition(SqlNode node)
  {
    this.conditionNode.addChild(node);
  }

  final void setInsertValues(SqlNode node)
  {
    this.insertValues = node;
  }

  final void setInsertColumns(SqlNode node)
  {
    this.insertColumns = node;
  }

  final void setSetClause(SqlNode node)
  {
    this.setClause = node;
  }

  /**
   * Returns null when there is no condition node or the writer fails; otherwise the written text
   * is trimmed.
   */
  public String getConditionText() {
    String text = null;
    try {
      if (this.conditionNode != null)
        text = new SqlWriter().toSql(this.conditionNode, false, this.typeMapper);
    }
    catch (SQLException e)
    {
    }
    if (text != null) {
      text = text.trim();
    }
    return text;
  }

  /**
   * Works only for INSERT with a values node, and caches the column lists on first use. A count of
   * zero returns "*". Otherwise each column's node texts are joined with bare commas, so columns
   * Name and Id give "Name,Id".
   */
  public String getInsertColumnList() {
    try {
      if ((this.statementType != 4) || (this.insertValues == null))
        return null;
      if (this.columnNames == null) {
        this.columnNames = new com.obvivio.sforceutil.UtilList();
        this.columnCount = collectNodes(this.insertColumns, this.columnNames);
      }
      if (this.columnCount == 0) {
        return "*";
      }
      Object value = null;
      StringBuilder builder = new StringBuilder();
      for (int i = 0; i < this.columnCount; i++) {
        com.obvivio.sforceutil.UtilList column = getNestedSubList(this.columnNames, i);
        builder.append(joinUntil(column, null));
        if (i != this.columnCount - 1)
          builder.append(',');
      }
      return builder.toString();
    } catch (SQLException e) {
    }
    return null;
  }

  /**
   * index is 1-based, since the list is read at index - 1, and an index above the value count
   * returns null. Shares the valueTokens cache with getValueCount and getBoundValue.
   */
  public String getInsertValue(int index)
  {
    try
    {
      if ((this.statementType != 4) || (this.insertValues == null))
        return null;
      if (this.valueTokens == null) {
        this.valueTokens = new com.obvivio.sforceutil.UtilList();
        this.valueCount = collectNodes(this.insertValues, this.valueTokens);
      }
      if (index > this.valueCount) {
        return null;
      }
      return joinUntil(getNestedSubList(this.valueTokens, index - 1), null);
    } catch (SQLException e) {
    }
    return null;
  }

  // Finds the target of the index-th item of type 1018: the SET entry of an
  // UPDATE, or the matching column (or its position) of an INSERT.
  public String getBoundValue(int index)
  {
    try {
      // UPDATE: builds setParser once and walks the SET entries, counting those that contain a
      // type 1018 node. The index-th such entry is returned up to its "=" node. For SET a=?, b=5,
      // c=? with index 2, a matches first, b is skipped and c matches second, so the text before
      // "=" in c's entry is returned. Too few matches leave nodes null and return null.
      if (this.statementType == 5)
      {
        if ((this.setClause != null) && (this.setParser == null)) {
          this.setParser = new ArgumentRewriter();
          this.setCount = this.setParser.countArguments(this.setClause, this.typeMapper);
        }
        if (index <= this.setCount) {
          int matched = 0;
          com.obvivio.sforceutil.UtilList nodes = null;
          int position = 0;
          while ((matched < index) && (position < this.setCount)) {
            nodes = this.setParser.getNodesFor(position);
            if (containsType(nodes, 1018))
              matched++;
            position++;
            if (matched < index) {
              nodes = null;
            }
          }
          if (nodes != null)
            return joinUntil(nodes, "=");
        }
        return null;
      }

      // INSERT: walks value positions until the index-th one that contains type 1018, leaving
      // position as that value's 1-based number. For (a,b,c) VALUES (1,?,?) with index 2, position
      // ends at 3 and column c is returned. With no column list (count 0) the result is "3". An
      // index above the value count returns null.
      if ((this.statementType != 4) || (this.insertValues == null))
        return null;
      if (this.columnNames == null) {
        this.columnNames = new com.obvivio.sforceutil.UtilList();
        this.columnCount = collectNodes(this.insertColumns, this.columnNames);
      }

      if (this.valueTokens == null) {
        this.valueTokens = new com.obvivio.sforceutil.UtilList();
        this.valueCount = collectNodes(this.insertValues, this.valueTokens);
      }

      int matched = 0;
      Object value = null;
      int position = 0;
      if (index <= this.valueCount) {
        while (matched < index) {
          com.obvivio.sforceutil.UtilList nodes = getNestedSubList(this.valueTokens, position++);
          if (nodes == null)
            return null;
          if (containsType(nodes, 1018))
            matched++;
        }
      }
      if (position == 0)
        return null;
      if (position > this.columnCount) {
        return Integer.toString(position);
      }
      com.obvivio.sforceutil.UtilList column = getNestedSubList(this.columnNames, position - 1);
      return joinUntil(column, null);
    } catch (SQLException e) {
    }
    return null;
  }

  /**
   * hasParams and hasEscapes come from plain character scans of the raw text, so a '?' or '{'
   * anywhere in the text, including inside a quoted string, turns them on.
   */
  private final void runParser()
    throws SQLException
  {
    Object value = null;
    int parserFlags = 0;

    this.hasParams = hasParamMarker();
    this.hasEscapes = hasEscapeBrace();

    if ((this.flags & 0x4) != 0)
      parserFlags |= 4;
    if ((this.flags & 0x8) != 0)
      parserFlags |= 8;
    if ((this.flags & 0x10) != 0)
      parserFlags |= 16;
    // Parser bit 1 follows the presence of '?', not OPT_PARAMS in this.flags.
    if (this.hasParams) {
      parserFlags |= 1;
      this.paramNodes = new com.obvivio.sforceutil.UtilList();
    }
    if ((this.hasEscapes) && (((this.flags & 0x4) != 0) || ((this.flags & 0x2) != 0)))
    {
      parserFlags |= 2;
    }

    SqlParser parser = new SqlParser(this.config, parserFlags, this.strict);
    parser.attach(this, this.typeMapper);
    this.parseTree = parser.parse(this.sqlText, '"');

    // The parser can report escapes the brace scan did not see; setting hasEscapes here lets
    // parse() still run the WHERE rewrite.
    if (parser.escapesFound) this.hasEscapes = true;
    // May be null; getSortKeys then reparses to obtain the pairs.
    this.sortKeyPairs = parser.sortKeyPairs;
  }

  /**
   * Counts once and caches the result in paramCount; a null result from ParameterCollector counts
   * as 0. On SQLException it returns 0 without caching, so a later call retries.
   */
  public int countParams()
  {
    try {
      if (this.paramCount == -1) {
        if (this.hasParams) {
          this.paramNodes = new com.obvivio.sforceutil.UtilList();
          this.paramNodes = new ParameterCollector().collectParameters(this.parseTree, this.typeMapper);
          this.paramCount = (this.paramNodes == null ? 0 : this.paramNodes.size());
        }
        else {
          this.paramCount = 0;
        }
      }
      return this.paramCount;
    } catch (SQLException e) {
    }
    return 0;
  }

  /**
   * Returns 0 unless the statement is an INSERT with a values node; counts the values once and
   * caches them in valueTokens.
   */
  public int getValueCount()
  {
    try
    {
      if ((this.statementType != 4) || (this.insertValues == null))
        return 0;
      if (this.valueTokens == null) {
        this.valueTokens = new com.obvivio.sforceutil.UtilList();
        this.valueCount = collectNodes(this.insertValues, this.valueTokens);
      }
      return this.valueCount;
    } catch (SQLException e) {
    }
    return 0;
  }

  /**
   * Counts the root's direct children of type 1002 without checking the statement type.
   */
  public int countSelectColumns()
  {
    int count = 0;
    for (SqlNode node = this.parseTree.firstChild(); node != null; node = node.nextSibling()) {
      if (node.type == 1002)
        count++;
    }
    return count;
  }

  /**
   * index is 0-based into the nodes collected by countParams; parse() fills them whenever the text
   * contains a '?'. The call overwrites that node's text in place and does nothing when there is
   * no list.
   */
  public void setParamValue(int index, String text)
  {
    if (this.paramNodes != null) {
      ((SqlNode)this.paramNodes.getAt(index)).text = text;
    }
  }

  /**
   * Returns the text of the first token after the parameter node whose type is not 1020, or null
   * when there are no parameters or no such token.
   */
  public String getParamText(int index)
  {
    String text = null;

    if (this.paramCount > 0) {
      SqlNode node = (SqlNode)this.paramNodes.getAt(index);

      // skip over tokens of type 1020
      for (node = node.nextToken(); (node != null) && (node.type == 1020); node = node.nextToken())
        ;
      if (node != null) {
        text = node.text;
      }
    }
    return text;
  }

  /**
   * The procedure-call check comes first, so a call gets type 3 whatever its first word is. Only
   * select, with, xquery and values count as queries and make the method return true. "create
   * table" must match the whole string that getFirstWord returns.
   */
  public boolean classifyStatement() throws SQLException
  {
    String word = getFirstWord();
    boolean isQuery = true;
    if (isProcedureCall())
      this.statementType = 3;
    else if ((word.equalsIgnoreCase("select")) || (word.equalsIgnoreCase("with")) || (word.equalsIgnoreCase("xquery")) || (word.equalsIgnoreCase("values")))
    {
      this.statementType = 1;
    }
    else if (word.equalsIgnoreCase("create table")) {
      isQuery = false;
      this.statementType = 2;
    }
    else if (word.equalsIgnoreCase("insert")) {
      isQuery = false;
      this.statementType = 4;
    }
    else if (word.equalsIgnoreCase("update")) {
      isQuery = false;
      this.statementType = 5;
    }
    else if (word.equalsIgnoreCase("delete")) {
      isQuery = false;
      this.statementType = 6;
    }
    else {
      isQuery = false;
      this.statementType = 0;
    }
    return isQuery;
  }
  /**
   * Returns -1 unless the statement is CREATE, rebuilds columnTokens on each call, and returns 0
   * on error.
   */
  public int countCreateColumns() {
    if (getStatementType() != 2) {
      return -1;
    }
    try {
      this.columnTokens = new com.obvivio.sforceutil.UtilList();
      return collectNodes(this.parseTree, this.columnTokens);
    } catch (SQLException e) {
    }
    return 0;
  }

  /**
   * Returns null until countCreateColumns has filled columnTokens.
   */
  public com.obvivio.sforceutil.UtilList getColumnDef(int index) {
    try {
      if (this.columnTokens == null) {
        return null;
      }
      return getSubList(this.columnTokens, index);
    }
    catch (SQLException e) {
    }
    return null;
  }

  /**
   * Does nothing when countCreateColumns has not run; errors are ignored.
   */
  public void setColumnDef(int index, String text) {
    try {
      if (this.columnTokens != null)
        setSubValue(this.columnTokens, index, text);
    }
    catch (SQLException e)
    {
    }
  }

  /**
   * Slot 0 of target receives the counter, and getSubList, getNestedSubList and setSubValue cast
   * slot 0 back to ArgumentCollector. So lists must be filled through here, and reusing a list
   * keeps the first counter at slot 0.
   */
  public int collectNodes(SqlNode node, com.obvivio.sforceutil.UtilList target) throws SQLException {
    ArgumentCounter collector = new ArgumentCounter();
    target.append(collector);
    return collector.countTopLevelArgs(node, this.typeMapper);
  }

  public int collectRootNodes(com.obvivio.sforceutil.UtilList target) throws SQLException {
    return collectNodes(this.parseTree, target);
  }

  public com.obvivio.sforceutil.UtilList getSubList(com.obvivio.sforceutil.UtilList list, int index) throws SQLException {
    ArgumentCollector arguments = (ArgumentCollector)list.getAt(0);
    return arguments.getValuesFor(index);
  }

  public com.obvivio.sforceutil.UtilList getNestedSubList(com.obvivio.sforceutil.UtilList list, int index) throws SQLException {
    return (((ArgumentCollector)list.getAt(0))).getNodesFor(index);
  }

  /**
   * A trailing space is added to the replacement text, as in setSelectItem.
   */
  public void setSubValue(com.obvivio.sforceutil.UtilList list, int index, String text) throws SQLException {
    ArgumentCollector arguments = (ArgumentCollector)list.getAt(0);
    arguments.replaceValue(index, text + " ", this.typeMapper);
  }

  /**
   * Concatenates each item's string tokens and separates items with ", ". A non-SELECT counts -1,
   * runs no loop and gives ""; an SQLException gives null.
   */
  public String getSelectColumnsText()
  {
    StringBuilder builder = new StringBuilder();
    try {
      int count = countSelectItems();

      for (int i = 0; i < count; i++) {
        com.obvivio.sforceutil.UtilList item = getSelectItem(i);
        int size = item.size();
        for (int j = 0; j < size; j++) {
          builder.append((String)item.getAt(j));
        }
        if (i < count - 1)
          builder.append(", ");
      }
    }
    catch (SQLException e)
    {
      return null;
    }
    return builder.toString();
  }

  /**
   * Each call replaces itemParser with a new one, discarding any earlier one along with its state.
   */
  public int countSelectItems() throws SQLException {
    if (getStatementType() != 1) {
      return -1;
    }
    this.itemParser = new ArgumentRewriter();
    return this.itemParser.countArguments(this.parseTree, this.typeMapper);
  }

  /**
   * Reuses the current itemParser when one exists; otherwise it counts first and returns null for
   * non-SELECT statements.
   */
  public com.obvivio.sforceutil.UtilList getSelectItem(int index) throws SQLException
  {
    if ((this.itemParser == null) && (countSelectItems() == -1))
      return null;
    return this.itemParser.getValuesFor(index);
  }

  public void setSelectItem(int index, String text) throws SQLException {
    if ((this.itemParser == null) && (countSelectItems() == -1))
      return;
    this.itemParser.replaceValue(index, text + " ", this.typeMapper);
  }

  /**
   * Compares whole tokens without regard to case, not substrings.
   */
  public boolean containsKeyword(com.obvivio.sforceutil.UtilList tokens, String keyword) {
    int size = tokens.size();
    for (int i = 0; i < size; i++) {
      if (keyword.equalsIgnoreCase((String)tokens.getAt(i))) {
        return true;
      }
    }
    return false;
  }

  public boolean containsType(com.obvivio.sforceutil.UtilList nodes, int type) {
    int size = nodes.size();
    for (int i = 0; i < size; i++) {
      if (type == ((SqlNode)nodes.getAt(i)).type) {
        return true;
      }
    }
    return false;
  }

  /**
   * Concatenates the node texts in order, skipping null texts, and stops before the first text
   * exactly equal to stop. A null stop joins every node.
   */
  public String joinUntil(com.obvivio.sforceutil.UtilList nodes, String stop) {
    StringBuilder builder = new StringBuilder();
    int size = nodes.size();
    Object value = null;
    for (int i = 0; i < size; i++) {
      SqlNode node = (SqlNode)nodes.getAt(i);

      if (node.text != null) {
        if ((stop != null) && (stop.equals(node.text)))
          break;
        builder.append(node.text);
      }
    }
    return builder.toString();
  }

  /**
   * SELECT only. In the loop below, a part at an index of the parity whose text does not start
   * with '.' or ':' is treated as a name break. With spaced it adds a space; without spaced it
   * stops appending for the rest of the loop. For parts a, b the unspaced result is "a" and the
   * spaced one "a b"; for a, ., b both give "a.b".
   */
  public String buildSqlText(boolean spaced, BaseConnection connection) throws SQLException {
    String text = null;
    if (getStatementType() == 1) {
      TableCollector collector = new TableCollector();
      collector.collectTables(this.parseTree, this.typeMapper);
      int count = collector.getTableCount();
      if (count > 0) {
        text = "";
        int appending = 1;
        int parity = 1;
        int inParens = 0;
        for (int m = 0; m < count; m++) {
          String part = collector.getTable(m);
          char firstChar = part.charAt(0);

          if ((m % 2 == 0) && (
            (firstChar == '.') || (firstChar == ':'))) {
            parity = 0;
          }
          if ((m % 2 == parity) && (firstChar != '.') && (firstChar != ':')) {
            if (spaced)
              text = text + " ";
            else
              appending = 0;
          }
          // Only a '(' after the first part sets inParens and any ')' clears it; nesting depth is
          // not tracked.
          if ((m > 0) && (firstChar == '('))
            inParens = 1;
          else if (firstChar == ')') {
            inParens = 0;
          }
          // a top-level comma means more than one table is referenced
          if ((inParens == 0) && (firstChar == ',')) {
            text = null;
            break;
          }
          else {
            if (appending != 0) {
              if ((text.length() > 0) && (".: (,".indexOf(text.charAt(text.length() - 1)) < 0) && (".: ),".indexOf(firstChar) < 0))
              {
                text = text + " ";
              }
              text = text + part;
            }
          }
        }
      }
    }
    // Case mode 1 passes the result, null included, through QualifiedName.adjustCase.
    if (connection.caseMode == 1) {
      return QualifiedName.adjustCase(text, connection);
    }
    return text;
  }

  /**
   * The unspaced form, which keeps only the parts before the first name break.
   */
  public String getSqlText(BaseConnection connection) throws SQLException {
    return buildSqlText(false, connection);
  }

  /**
   * True when the statement is SELECT and NodeFinder returns a node of the given type; false
   * otherwise or on error.
   */
  protected boolean hasFunction(int type) {
    boolean found = false;
    if (getStatementType() == 1) {
      NodeFinder finder = new NodeFinder();

      try {
        SqlNode node = finder.find(this.parseTree, type, this.typeMapper);
        if (node != null)
          found = true;
      }
      catch (SQLException e)
      {
      }
    }

    return found;
  }

  public boolean isReadOnly()
  {
    return this.readOnly;
  }

  final void setReadOnly(boolean readOnly)
  {
    this.readOnly = readOnly;
  }

  public boolean isUpdatable()
  {
    return this.updatable;
  }

  final void setUpdatable(boolean updatable)
  {
    this.updatable = updatable;
  }

  public boolean hasLimit()
  {
    return hasFunction(1010);
  }

  /**
   * CREATE and procedure calls always give false. SELECT, UPDATE and DELETE need a type 1009 node
   * with a first item. OTHER and INSERT fall back to a case-insensitive search of the raw text, so
   * "where" inside an identifier or literal also counts.
   */
  public boolean hasWhereClause() {
    boolean found = false;
    switch (getStatementType())
    {
    case 2:
    case 3:
      found = false;
      break;
    case 1:
    case 5:
    case 6:
      NodeFinder finder = new NodeFinder();
      try {
        SqlNode where = finder.find(this.parseTree, 1009, this.typeMapper);
        if ((where != null) && (where.firstItem != null))
          found = true;
      }
      catch (SQLException e)
      {
      }
      break;
    case 0:
    case 4:
      found = this.sqlText.toLowerCase().indexOf("where") != -1;
    }

    return found;
  }

  public boolean hasOrderBy()
  {
    return hasFunction(1013);
  }

  public boolean hasHaving()
  {
    return hasFunction(1011);
  }

  public boolean hasGroupBy()
  {
    return hasFunction(1012);
  }

  /**
   * A null array gives false. Because the "?" test sits inside the keyword loop, an item holding a
   * "?" token yields true whenever the array is non-empty. An empty array or a non-SELECT (count
   * -1) gives false.
   */
  public boolean hasAnyKeyword(String[] keywords) throws SQLException
  {
    if (keywords == null) {
      return false;
    }
    int count = countSelectItems();
    for (int i = 0; i < count; i++) {
      com.obvivio.sforceutil.UtilList item = getSelectItem(i);
      for (int k = 0; k < keywords.length; k++) {
        if ((containsKeyword(item, keywords[k])) || (containsKeyword(item, "?"))) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * True only when the first select item has a token equal to DISTINCT, ignoring case.
   */
  public boolean isDistinct() throws SQLException {
    if ((countSelectItems() <= 0) || (!containsKeyword(getSelectItem(0), "DISTINCT"))) {
      return false;
    }
    return true;
  }

  private final boolean hasParamMarker()
  {
    if (this.sqlText.indexOf('?') == -1) {
      return false;
    }
    return true;
  }

  private final boolean hasEscapeBrace()
  {
    if (this.sqlText.indexOf('{') == -1) {
      return false;
    }
    return true;
  }

  /**
   * Delegates entirely to ConditionValueExtractor.extractFilterValues on the current tree.
   */
  public com.obvivio.sforceutil.UtilList getReferencedTables()
  {
    return new ConditionValueExtractor().extractFilterValues(this.parseTree, this.typeMapper);
  }

  /**
   * SELECT only. When the parser recorded no pairs, it reparses the same text with flags 20 and
   * keeps that parse's pairs in sortKeyPairs. Each pair becomes a QualifiedName built from the
   * name node's item chain plus the alias text, if any. Returns null when there are no pairs or on
   * error.
   */
  public com.obvivio.sforceutil.UtilList getSortKeys()
  {
    try
    {
      if (getStatementType() != 1)
        return null;
      if (this.sortKeyPairs == null) {
        ParsedStatement reparsed = new ParsedStatement(this, 20);
        this.sortKeyPairs = reparsed.sortKeyPairs;
      }
      if ((this.sortKeyPairs == null) || (this.sortKeyPairs.size() <= 0)) {
        return null;
      }
      com.obvivio.sforceutil.UtilList keys = new com.obvivio.sforceutil.UtilList();
      int size = this.sortKeyPairs.size();
      // each entry is a pair of the key's name node and its alias node
      for (int i = 0; i < size; i++) {
        Object value = null;
        QualifiedName name = new QualifiedName();
        for (SqlNode part = ((SqlNode)((Object[])this.sortKeyPairs.getAt(i))[0]).firstItem; part != null; part = part.nextItem) {
          name.addPart(part.text);
        }
        SqlNode alias = (SqlNode)((Object[])this.sortKeyPairs.getAt(i))[1];
        if (alias != null) {
          name.setAlias(alias.text);
        }
        keys.add(name);
      }
      return keys;
    }
    catch (SQLException e)
    {
    }
    return null;
  }

  /**
   * Wraps each item's token list in a SelectItem. Returns null for non-SELECT statements, zero
   * items or an error.
   */
  public SelectItem[] getSelectColumns()
  {
    try {
      if (getStatementType() != 1) {
        return null;
      }
      int count = countSelectItems();
      if (count <= 0) {
        return null;
      }
      SelectItem[] items = new SelectItem[count];
      for (int i = 0; i < count; i++) {
        items[i] = new SelectItem(getSelectItem(i));
      }
      return items;
    } catch (SQLException e) {
    }
    return null;
  }

  /**
   * One queued statement: its SQL text and the option flags used to parse it.
   */
  class BatchEntry
  {
    String text;
    int flags;
  }
}
