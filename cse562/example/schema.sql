CREATE TABLE emp (id int, name char(20), dept int, salary decimal, hired date,
                  PRIMARY KEY (id), INDEX emp_dept (dept));
CREATE TABLE dept (id int, title char(20), PRIMARY KEY (id));
