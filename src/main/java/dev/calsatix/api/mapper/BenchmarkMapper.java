/*
 * Stores benchmark comparisons as JSON text keyed by id. A separate review JSON column on the same
 * row is filled in later by saveReview. Callers read one comparison or review by id, or page
 * through comparisons newest first.
 */
package dev.calsatix.api.mapper;

import java.util.List;

import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;

@Mapper
public interface BenchmarkMapper {
	@Insert("INSERT INTO benchmark_comparisons (id, comparison_json) VALUES (#{id}, #{comparison})")
	void insert(String id, String comparison);

	@Select("SELECT comparison_json FROM benchmark_comparisons WHERE id = #{id}")
	String find(String id);

	@Select("SELECT review_json FROM benchmark_comparisons WHERE id = #{id}")
	String review(String id);

	/**
	 * Ties on created_at are broken by id, so limit and offset paging stays stable: limit 10 with
	 * offset 20 returns the third page.
	 */
	@Select("SELECT comparison_json FROM benchmark_comparisons "
			+ "ORDER BY created_at DESC, id DESC LIMIT #{limit} OFFSET #{offset}")
	List<String> recent(int limit, int offset);

	@Update("UPDATE benchmark_comparisons SET review_json = #{review} WHERE id = #{id}")
	int saveReview(String id, String review);
}
