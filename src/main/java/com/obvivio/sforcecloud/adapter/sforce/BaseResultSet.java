package com.obvivio.sforcecloud.adapter.sforce;

import com.obvivio.sforcecloud.adapter.RowErrorSource;
import com.obvivio.sforcecloud.adapter.RowSource;
import com.obvivio.sforcecloud.adapter.metadata.ColumnMapping;
import com.obvivio.sforcecloud.adapter.metadata.EntityMetadata;
import com.obvivio.sforcecloud.adapter.metadata.MetaColumn;
import com.obvivio.sforcecloud.adapter.query.ColumnQuery;
import com.obvivio.sforcecloud.adapter.query.QueryNode2;
import com.obvivio.sforcecloud.error.AdapterException;
import com.sforce.soap.partner.sobject.SObject;

import java.util.List;

/**
 * Base implementation of object result sets and cursors. This class holds the
 * columns, child results and current row of a result.
 */
abstract public class BaseResultSet implements RowSource
{
	static String revision = "$Revision: #1 $";

	// Salesforce connection associated with this result object.
	protected final SforceAdapter connection;

	// Metadata for the object this result refers to (columns, names, etc.).
	protected EntityMetadata resultMetadata;

	// Metadata for the rows read from Salesforce. This array has an
	// entry for every column returned.
	protected SforceColumn[] columns;
	
	protected ReferenceResultSet[] children;

	protected List<Object> currentRow;

	/**
	 * Construct an object result set for a table.
	 */
	protected BaseResultSet(SforceAdapter adapter, 
							SforceObjectMetadata metadata,
							SforceColumn[] results)
	{
		connection = adapter;
		resultMetadata = metadata;
		columns = results;
		
		children = new ReferenceResultSet[0];
	}

	/**
	 * Create a result set for a set of query nodes.
	 */
	protected BaseResultSet(SforceAdapter adapter, QueryNode2 node)
	{
		connection = adapter;
		resultMetadata = node.getTable().getEntity();
	
		int count = node.columnCount();
		this.columns = new SforceColumn[count];
		for (int i = 0; i < count; ++i)
		{
			ColumnMapping mapping = node.getColumn(i);
			columns[i] = (SforceColumn)mapping.getColumn();
		}
		
		count = node.childCount();
		children = new ReferenceResultSet[count];
		for (int i = 0; i < count; ++i)
		{
			ColumnQuery query = node.getChild(i);
			children[i] = new ReferenceResultSet(adapter, query);
		}
	}
	
	protected void bindRow(SObject subObject)
	{
		if (subObject == null)
		{
			currentRow = null;
			
			for (int i = 0; i < children.length; ++i) 
				children[i].bindRow(null);
		}
		else
		{
			currentRow = subObject.getAny();
			
			for (int i = 0; i < children.length; ++i) 
			{
				ReferenceResultSet subsection = children[i];
				if (subsection.empty)
					continue;
					
				subsection.bindRow((SObject)currentRow.get(i + columns.length));
			}
		}
	}

	/**
	 * Methods to satisfy the RowSource interface,
	 * which is used to get values from a query.
	 */
	public Object getValue(int index) throws AdapterException
	{
		if (currentRow == null)
			return null;
			
		return currentRow.get(index);
	}
	
	public int getColumnCount()
	{
		return columns.length;
	}

	public MetaColumn getColumnInfo(int index)
	{
		return columns[index];
	}
	
	public EntityMetadata getSchemaInfo()
	{
		return resultMetadata;
	}

	public RowErrorSource getRowErrors(int index) throws AdapterException
	{
		return children[index];
	}
	
	public int getBatchSize()
	{
		return children.length;
	}

	protected void appendRow(StringBuilder buffer)
	{
		for (int i = 0; i < columns.length; ++i)
		{
			buffer.append("|");
			buffer.append(i);
			buffer.append("=");
			SforceColumn column = columns[i];
			buffer.append(column.getName());
			buffer.append("(");
			buffer.append(column.getTypeName());
			buffer.append(")");
		}

		for (int i = 0; i < children.length; ++i)
			children[i].appendReference(buffer);
	}

	protected void appendRowValues(StringBuilder buffer)
	{
		for (int i = 0; i < columns.length; ++i)
		{
			buffer.append("|");
			buffer.append(i);
			buffer.append("=");
			if (currentRow == null)
				buffer.append("<NULL>");
			else
			{
				SforceColumn column = columns[i];
				Object value = currentRow.get(i);
				column.formatter.appendValue(buffer, value);
			}
		}

		for (int i = 0; i < children.length; ++i)
			children[i].appendReferenceAlt(buffer);
	}
}
