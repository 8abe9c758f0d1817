INSERT INTO emp (id, name, dept, salary, hired) VALUES (7, 'Gus', 40, 3500.0, DATE('2023-02-01'));
UPDATE emp SET salary = salary + 100 WHERE dept = 20;
DELETE FROM emp WHERE id = 4;
SELECT id, name, dept, salary FROM emp WHERE dept >= 20 ORDER BY id;
