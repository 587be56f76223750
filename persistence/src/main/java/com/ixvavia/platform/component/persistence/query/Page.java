package com.ixvavia.platform.component.persistence.query;

import java.io.Serializable;

/**
 * A page request for the DAO page queries: the 1-based page number, the page size, whether the
 * total row count is wanted, and that count once it is known.
 */
public class Page implements Serializable {

	private static final long serialVersionUID = 1L;

	private int currentPage;

	private int pageSize;

	private boolean count;

	private int totalCount = 0;

	public Page(int currentPage, int pageSize, boolean count) {
		this.currentPage = currentPage;
		this.pageSize = pageSize;
		this.count = count;
	}

	public boolean isCount() {
		return count;
	}

	public int getTotalCount() {
		return totalCount;
	}

	public void setTotalCount(int totalCount) {
		this.totalCount = totalCount;
	}

	public int getPageSize() {
		return pageSize;
	}

	/**
	 * Keeps the page inside the known rows: page size and page number at least 1, and with a
	 * known total the page number at most the last page.
	 */
	public void checkPagination() {
		if (pageSize < 1) {
			pageSize = 1;
		}
		if (count && totalCount > 0) {
			int pageCount = (totalCount + pageSize - 1) / pageSize;
			if (currentPage > pageCount) {
				currentPage = pageCount;
			}
		}
		if (currentPage < 1) {
			currentPage = 1;
		}
	}

	/**
	 * The offset of the page's first row, e.g. 20 for page 3 of size 10.
	 */
	public int getBeginPage() {
		return (currentPage - 1) * pageSize;
	}
}
