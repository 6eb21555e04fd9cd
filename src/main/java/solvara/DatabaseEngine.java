/*
 * Wraps one JDBC connection to a SQLite file. The constructor connects, runs each
 * semicolon-separated statement of the schema.sql resource from this class's package, then
 * registers three aggregate functions built on SortedAggregate. save writes a DataSet tree in one
 * transaction, parents before children, so each child row can store its parent's generated id.
 * Callers own the instance and must call close.
 */
package solvara;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.ToDoubleFunction;

import org.sqlite.Function;

/**
 * The SQLite results database. Opening it creates the schema where it is missing and registers
 * the median aggregates that the exporters call.
 */
public class DatabaseEngine {

	private static final int SQLITE_NULL = 5;

	private final Connection connection;

	public DatabaseEngine(String path) {
		try {
			connection = DriverManager.getConnection("jdbc:sqlite:" + path);
			try (InputStream schema = DatabaseEngine.class.getResourceAsStream("schema.sql");
					Statement statement = connection.createStatement()) {
				// Splitting on every semicolon requires statements with no semicolon inside them;
				// the blank piece after the last one is skipped.
				for (String sql : new String(schema.readAllBytes(), StandardCharsets.UTF_8).split(";")) {
					if (!sql.isBlank()) statement.execute(sql);
				}
			}
			Function.create(connection, "MEDIAN2", new SortedAggregate(sorted -> {
				final int n = sorted.length;
				// The mean of the two middle elements: for n = 100 indices 49 and 50, for n = 9
				// index 4 twice.
				return (sorted[(n - 1) / 2] + sorted[n / 2]) / 2.0d;
			}));
			Function.create(connection, "MedianLowCF", new SortedAggregate(
					sorted -> sorted[rank(sorted.length / 2.0d - 1.96d * Math.sqrt(sorted.length) / 2.0d, sorted.length)]));
			Function.create(connection, "MedianHighCF", new SortedAggregate(
					sorted -> sorted[rank(1.0d + sorted.length / 2.0d + 1.96d * Math.sqrt(sorted.length) / 2.0d, sorted.length)]));
		} catch (SQLException | IOException e) {
			throw new DatabaseException("Cannot open " + path, e);
		}
	}

	/**
	 * @return The 0-based index of the 1-based rank nearest to position, clamped to 1..n.
	 */
	private static int rank(double position, int n) {
		// Clamping keeps small groups in range: for n = 1 the low position -0.48 rounds to 0,
		// becomes rank 1 and then index 0.
		return (int)Math.min(n, Math.max(1, Math.round(position))) - 1;
	}

	public PreparedStatement prepareStatement(String sql) throws SQLException {
		return connection.prepareStatement(sql);
	}

	public void close() {
		try {
			connection.close();
		} catch (SQLException e) {
			throw new DatabaseException("Cannot close the database", e);
		}
	}

	/**
	 * Inserts the data set into the table of its name and, recursively, its children, each with
	 * parent set to its parent's new id.
	 */
	public void save(DataSet dataSet) {
		try {
			// With auto-commit off, the recursive inserts form one transaction that commits only
			// after the whole tree is written.
			connection.setAutoCommit(false);
			save(dataSet, null);
			connection.commit();
		} catch (SQLException e) {
			throw new DatabaseException("Cannot save " + dataSet.getName(), e);
		} finally {
			try {
				connection.setAutoCommit(true);
			} catch (SQLException e) { }
		}
	}

	private void save(DataSet dataSet, Long parent) throws SQLException {
		final Map<String, Object> values = dataSet.getValues();
		final List<String> columns = new ArrayList<String>(values.keySet());
		// The parent column comes first, so it binds to placeholder 1 and the values bind from 2
		// onward in the map's insertion order. The root gets NULL.
		columns.add(0, "parent");
		final String[] marks = new String[columns.size()];
		Arrays.fill(marks, "?");
		// The table name goes in unquoted and the keys as double-quoted column names, so every key
		// must name a column of that table.
		final String sql = String.format("INSERT INTO %s (\"%s\") VALUES (%s)", dataSet.getName(),
				String.join("\", \"", columns), String.join(", ", marks));
		final long id;
		try (PreparedStatement insert = connection.prepareStatement(sql)) {
			insert.setObject(1, parent);
			int index = 2;
			for (Object value : values.values()) {
				insert.setObject(index++, value);
			}
			insert.executeUpdate();
			try (ResultSet keys = insert.getGeneratedKeys()) {
				// The generated key of the row just inserted becomes the parent id of the children
				// saved next.
				keys.next();
				id = keys.getLong(1);
			}
		}
		for (DataSet child : dataSet.getChildren()) {
			save(child, id);
		}
	}

	/**
	 * An aggregate over the non-NULL values of its group, sorted; NULL where there are none.
	 */
	private static class SortedAggregate extends Function.Aggregate {

		private final ToDoubleFunction<double[]> pick;
		private List<Double> values = new ArrayList<Double>();

		SortedAggregate(ToDoubleFunction<double[]> pick) {
			this.pick = pick;
		}

		@Override
		public Object clone() throws CloneNotSupportedException {
			// super.clone is shallow, so each copy gets its own list here; without this, all
			// copies would collect values into one shared list.
			SortedAggregate copy = (SortedAggregate)super.clone();
			copy.values = new ArrayList<Double>();
			return copy;
		}

		@Override
		protected void xStep() throws SQLException {
			// NULL arguments are skipped, so they count neither towards n nor in the order
			// statistics.
			if (value_type(0) != SQLITE_NULL) values.add(value_double(0));
		}

		@Override
		protected void xFinal() throws SQLException {
			if (values.isEmpty()) {
				// result() with no argument returns SQL NULL for a group that has no non-NULL
				// values.
				result();
			} else {
				result(pick.applyAsDouble(values.stream().mapToDouble(Double::doubleValue).sorted().toArray()));
			}
		}
	}
}
