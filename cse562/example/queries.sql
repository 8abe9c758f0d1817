-- Employees of Research hired before 2020, newest first
SELECT e.name, e.hired FROM emp e, dept d
WHERE e.dept = d.id AND d.title = 'Research' AND e.hired < DATE('2020-01-01')
ORDER BY e.hired DESC;

-- Head count and average salary per department, largest first
SELECT d.title, COUNT(*) AS staff, AVG(e.salary) AS pay FROM emp e JOIN dept d ON e.dept = d.id
GROUP BY d.title HAVING COUNT(*) > 1 ORDER BY staff DESC, d.title;

-- Departments without employees
SELECT title FROM dept WHERE NOT EXISTS (SELECT * FROM emp WHERE emp.dept = dept.id);

-- Best paid employee
SELECT name FROM emp WHERE salary = (SELECT MAX(salary) FROM emp);

-- Ids 2 to 5, skipping the first
SELECT id, name FROM emp WHERE id BETWEEN 2 AND 5 ORDER BY id LIMIT 3 OFFSET 1;
